package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

/**
 * Holds the views of fragment_open_link: top bar, url line and the web container inside the refresh layout.
 */
public final class FragmentOpenLinkBinding implements ViewBinding {
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final LinearLayout rlTop;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final ImageView imgSetting;

    @NonNull
    public final ImageView ivLiveSwitch;

    @NonNull
    public final ImageView ivReload;

    @NonNull
    public final ImageView ivScan;

    @NonNull
    public final TextView tvUrl;

    @NonNull
    public final SmartRefreshLayout refreshLayout;

    @NonNull
    public final LinearLayout ll;

    private FragmentOpenLinkBinding(@NonNull FrameLayout root, @NonNull LinearLayout rlTop, @NonNull ImageView ivBack, @NonNull TextView tvTitle, @NonNull ImageView imgSetting, @NonNull ImageView ivLiveSwitch, @NonNull ImageView ivReload, @NonNull ImageView ivScan, @NonNull TextView tvUrl, @NonNull SmartRefreshLayout refreshLayout, @NonNull LinearLayout ll) {
        this.root = root;
        this.rlTop = rlTop;
        this.ivBack = ivBack;
        this.tvTitle = tvTitle;
        this.imgSetting = imgSetting;
        this.ivLiveSwitch = ivLiveSwitch;
        this.ivReload = ivReload;
        this.ivScan = ivScan;
        this.tvUrl = tvUrl;
        this.refreshLayout = refreshLayout;
        this.ll = ll;
    }

    @NonNull
    public static FragmentOpenLinkBinding bind(@NonNull View rootView) {
        // Each view is looked up under the root; a missing one throws with its resource name.
        LinearLayout rlTop = ViewBindings.findChildViewById(rootView, R.id.rl_top);
        if (rlTop == null) throw missing(rootView, R.id.rl_top);
        ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.iv_back);
        if (ivBack == null) throw missing(rootView, R.id.iv_back);
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
        if (tvTitle == null) throw missing(rootView, R.id.tv_title);
        ImageView imgSetting = ViewBindings.findChildViewById(rootView, R.id.img_setting);
        if (imgSetting == null) throw missing(rootView, R.id.img_setting);
        ImageView ivLiveSwitch = ViewBindings.findChildViewById(rootView, R.id.iv_live_switch);
        if (ivLiveSwitch == null) throw missing(rootView, R.id.iv_live_switch);
        ImageView ivReload = ViewBindings.findChildViewById(rootView, R.id.iv_reload);
        if (ivReload == null) throw missing(rootView, R.id.iv_reload);
        ImageView ivScan = ViewBindings.findChildViewById(rootView, R.id.iv_scan);
        if (ivScan == null) throw missing(rootView, R.id.iv_scan);
        TextView tvUrl = ViewBindings.findChildViewById(rootView, R.id.tv_url);
        if (tvUrl == null) throw missing(rootView, R.id.tv_url);
        SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, R.id.refresh_layout);
        if (refreshLayout == null) throw missing(rootView, R.id.refresh_layout);
        LinearLayout ll = ViewBindings.findChildViewById(rootView, R.id.ll);
        if (ll == null) throw missing(rootView, R.id.ll);
        return new FragmentOpenLinkBinding((FrameLayout) rootView, rlTop, ivBack, tvTitle, imgSetting, ivLiveSwitch, ivReload, ivScan, tvUrl, refreshLayout, ll);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentOpenLinkBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentOpenLinkBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                  boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_open_link, parent, false);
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
