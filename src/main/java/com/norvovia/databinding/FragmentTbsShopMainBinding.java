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
 * Holds the views of fragment_tbs_shop_main: top bar, url line, X5 web view and the no-mall hint.
 */
public final class FragmentTbsShopMainBinding implements ViewBinding {
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final LinearLayout rlTop;

    @NonNull
    public final ImageView btnBack;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final ImageView btnSwitch;

    @NonNull
    public final ImageView btnMall;

    @NonNull
    public final ImageView btnScan;

    @NonNull
    public final TextView tvUrl;

    @NonNull
    public final SmartRefreshLayout refreshLayout;

    @NonNull
    public final GuardedTbsWebView webView;

    @NonNull
    public final ImageView ivNoMall;

    private FragmentTbsShopMainBinding(@NonNull FrameLayout root, @NonNull LinearLayout rlTop, @NonNull ImageView btnBack, @NonNull TextView tvTitle, @NonNull ImageView btnSwitch, @NonNull ImageView btnMall, @NonNull ImageView btnScan, @NonNull TextView tvUrl, @NonNull SmartRefreshLayout refreshLayout, @NonNull GuardedTbsWebView webView, @NonNull ImageView ivNoMall) {
        this.root = root;
        this.rlTop = rlTop;
        this.btnBack = btnBack;
        this.tvTitle = tvTitle;
        this.btnSwitch = btnSwitch;
        this.btnMall = btnMall;
        this.btnScan = btnScan;
        this.tvUrl = tvUrl;
        this.refreshLayout = refreshLayout;
        this.webView = webView;
        this.ivNoMall = ivNoMall;
    }

    @NonNull
    public static FragmentTbsShopMainBinding bind(@NonNull View rootView) {
        // Each view is looked up under the root; a missing one throws with its resource name.
        LinearLayout rlTop = ViewBindings.findChildViewById(rootView, R.id.rl_top);
        if (rlTop == null) throw missing(rootView, R.id.rl_top);
        ImageView btnBack = ViewBindings.findChildViewById(rootView, R.id.btn_back);
        if (btnBack == null) throw missing(rootView, R.id.btn_back);
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
        if (tvTitle == null) throw missing(rootView, R.id.tv_title);
        ImageView btnSwitch = ViewBindings.findChildViewById(rootView, R.id.btn_switch);
        if (btnSwitch == null) throw missing(rootView, R.id.btn_switch);
        ImageView btnMall = ViewBindings.findChildViewById(rootView, R.id.btn_mall);
        if (btnMall == null) throw missing(rootView, R.id.btn_mall);
        ImageView btnScan = ViewBindings.findChildViewById(rootView, R.id.btn_scan);
        if (btnScan == null) throw missing(rootView, R.id.btn_scan);
        TextView tvUrl = ViewBindings.findChildViewById(rootView, R.id.tv_url);
        if (tvUrl == null) throw missing(rootView, R.id.tv_url);
        SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, R.id.refresh_layout);
        if (refreshLayout == null) throw missing(rootView, R.id.refresh_layout);
        GuardedTbsWebView webView = ViewBindings.findChildViewById(rootView, R.id.web_view);
        if (webView == null) throw missing(rootView, R.id.web_view);
        ImageView ivNoMall = ViewBindings.findChildViewById(rootView, R.id.iv_no_mall);
        if (ivNoMall == null) throw missing(rootView, R.id.iv_no_mall);
        return new FragmentTbsShopMainBinding((FrameLayout) rootView, rlTop, btnBack, tvTitle, btnSwitch, btnMall, btnScan, tvUrl, refreshLayout, webView, ivNoMall);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentTbsShopMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTbsShopMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                  boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_tbs_shop_main, parent, false);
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
