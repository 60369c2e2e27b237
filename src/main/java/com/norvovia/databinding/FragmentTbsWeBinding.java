package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.norvovia.ui.web.utils.GuardedTbsWebView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

/**
 * Holds the views of fragment_tbs_we: top bar with its title block, url line and the X5 web view.
 */
public final class FragmentTbsWeBinding implements ViewBinding {
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final LinearLayout rlTop;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final LinearLayout llTitle;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvShopSwitch;

    @NonNull
    public final TextView tvRedirect;

    @NonNull
    public final ImageView ivSettings;

    @NonNull
    public final TextView tvScan;

    @NonNull
    public final TextView tvUrl;

    @NonNull
    public final SmartRefreshLayout refreshLayout;

    @NonNull
    public final GuardedTbsWebView webView;

    private FragmentTbsWeBinding(@NonNull FrameLayout root, @NonNull LinearLayout rlTop, @NonNull ImageView ivBack, @NonNull LinearLayout llTitle, @NonNull TextView tvTitle, @NonNull TextView tvShopSwitch, @NonNull TextView tvRedirect, @NonNull ImageView ivSettings, @NonNull TextView tvScan, @NonNull TextView tvUrl, @NonNull SmartRefreshLayout refreshLayout, @NonNull GuardedTbsWebView webView) {
        this.root = root;
        this.rlTop = rlTop;
        this.ivBack = ivBack;
        this.llTitle = llTitle;
        this.tvTitle = tvTitle;
        this.tvShopSwitch = tvShopSwitch;
        this.tvRedirect = tvRedirect;
        this.ivSettings = ivSettings;
        this.tvScan = tvScan;
        this.tvUrl = tvUrl;
        this.refreshLayout = refreshLayout;
        this.webView = webView;
    }

    @NonNull
    public static FragmentTbsWeBinding bind(@NonNull View rootView) {
        // Each view is looked up under the root; a missing one throws with its resource name.
        LinearLayout rlTop = ViewBindings.findChildViewById(rootView, R.id.rl_top);
        if (rlTop == null) throw missing(rootView, R.id.rl_top);
        ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.iv_back);
        if (ivBack == null) throw missing(rootView, R.id.iv_back);
        LinearLayout llTitle = ViewBindings.findChildViewById(rootView, R.id.ll_title);
        if (llTitle == null) throw missing(rootView, R.id.ll_title);
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
        if (tvTitle == null) throw missing(rootView, R.id.tv_title);
        TextView tvShopSwitch = ViewBindings.findChildViewById(rootView, R.id.tv_shop_switch);
        if (tvShopSwitch == null) throw missing(rootView, R.id.tv_shop_switch);
        TextView tvRedirect = ViewBindings.findChildViewById(rootView, R.id.tv_redirect);
        if (tvRedirect == null) throw missing(rootView, R.id.tv_redirect);
        ImageView ivSettings = ViewBindings.findChildViewById(rootView, R.id.iv_settings);
        if (ivSettings == null) throw missing(rootView, R.id.iv_settings);
        TextView tvScan = ViewBindings.findChildViewById(rootView, R.id.tv_scan);
        if (tvScan == null) throw missing(rootView, R.id.tv_scan);
        TextView tvUrl = ViewBindings.findChildViewById(rootView, R.id.tv_url);
        if (tvUrl == null) throw missing(rootView, R.id.tv_url);
        SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, R.id.refresh_layout);
        if (refreshLayout == null) throw missing(rootView, R.id.refresh_layout);
        GuardedTbsWebView webView = ViewBindings.findChildViewById(rootView, R.id.web_view);
        if (webView == null) throw missing(rootView, R.id.web_view);
        return new FragmentTbsWeBinding((FrameLayout) rootView, rlTop, ivBack, llTitle, tvTitle, tvShopSwitch, tvRedirect, ivSettings, tvScan, tvUrl, refreshLayout, webView);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentTbsWeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTbsWeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                  boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_tbs_we, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return root;
    }
}
