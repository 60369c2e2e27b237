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
 * Holds the views of fragment_tbs_open_link: top bar, url line and the X5 web view inside the refresh layout.
 */
public final class FragmentTbsOpenLinkBinding implements ViewBinding {
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final LinearLayout rlTop;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final ImageView ivSetting;

    @NonNull
    public final ImageView ivLiveSwitch;

    @NonNull
    public final ImageView ivRefresh;

    @NonNull
    public final ImageView ivScan;

    @NonNull
    public final TextView tvUrl;

    @NonNull
    public final SmartRefreshLayout refreshLayout;

    @NonNull
    public final GuardedTbsWebView webView;

    private FragmentTbsOpenLinkBinding(@NonNull FrameLayout root, @NonNull LinearLayout rlTop, @NonNull ImageView ivBack, @NonNull TextView tvTitle, @NonNull ImageView ivSetting, @NonNull ImageView ivLiveSwitch, @NonNull ImageView ivRefresh, @NonNull ImageView ivScan, @NonNull TextView tvUrl, @NonNull SmartRefreshLayout refreshLayout, @NonNull GuardedTbsWebView webView) {
        this.root = root;
        this.rlTop = rlTop;
        this.ivBack = ivBack;
        this.tvTitle = tvTitle;
        this.ivSetting = ivSetting;
        this.ivLiveSwitch = ivLiveSwitch;
        this.ivRefresh = ivRefresh;
        this.ivScan = ivScan;
        this.tvUrl = tvUrl;
        this.refreshLayout = refreshLayout;
        this.webView = webView;
    }

    @NonNull
    public static FragmentTbsOpenLinkBinding bind(@NonNull View rootView) {
        // Each view is looked up under the root; a missing one throws with its resource name.
        LinearLayout rlTop = ViewBindings.findChildViewById(rootView, R.id.rl_top);
        if (rlTop == null) throw missing(rootView, R.id.rl_top);
        ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.iv_back);
        if (ivBack == null) throw missing(rootView, R.id.iv_back);
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
        if (tvTitle == null) throw missing(rootView, R.id.tv_title);
        ImageView ivSetting = ViewBindings.findChildViewById(rootView, R.id.iv_setting);
        if (ivSetting == null) throw missing(rootView, R.id.iv_setting);
        ImageView ivLiveSwitch = ViewBindings.findChildViewById(rootView, R.id.iv_live_switch);
        if (ivLiveSwitch == null) throw missing(rootView, R.id.iv_live_switch);
        ImageView ivRefresh = ViewBindings.findChildViewById(rootView, R.id.iv_refresh);
        if (ivRefresh == null) throw missing(rootView, R.id.iv_refresh);
        ImageView ivScan = ViewBindings.findChildViewById(rootView, R.id.iv_scan);
        if (ivScan == null) throw missing(rootView, R.id.iv_scan);
        TextView tvUrl = ViewBindings.findChildViewById(rootView, R.id.tv_url);
        if (tvUrl == null) throw missing(rootView, R.id.tv_url);
        SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, R.id.refresh_layout);
        if (refreshLayout == null) throw missing(rootView, R.id.refresh_layout);
        GuardedTbsWebView webView = ViewBindings.findChildViewById(rootView, R.id.web_view);
        if (webView == null) throw missing(rootView, R.id.web_view);
        return new FragmentTbsOpenLinkBinding((FrameLayout) rootView, rlTop, ivBack, tvTitle, ivSetting, ivLiveSwitch, ivRefresh, ivScan, tvUrl, refreshLayout, webView);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentTbsOpenLinkBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTbsOpenLinkBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                  boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_tbs_open_link, parent, false);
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
