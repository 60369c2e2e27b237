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
 * Holds the views of fragment_shop_main: top bar, url line, web container and the no-mall hint.
 */
public final class FragmentShopMainBinding implements ViewBinding {
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final LinearLayout rlTop;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final ImageView ivSwitch;

    @NonNull
    public final ImageView ivHome;

    @NonNull
    public final ImageView ivScan;

    @NonNull
    public final TextView tvUrl;

    @NonNull
    public final SmartRefreshLayout refreshLayout;

    @NonNull
    public final LinearLayout ll;

    @NonNull
    public final ImageView ivEmpty;

    private FragmentShopMainBinding(@NonNull FrameLayout root, @NonNull LinearLayout rlTop, @NonNull ImageView ivBack, @NonNull TextView tvTitle, @NonNull ImageView ivSwitch, @NonNull ImageView ivHome, @NonNull ImageView ivScan, @NonNull TextView tvUrl, @NonNull SmartRefreshLayout refreshLayout, @NonNull LinearLayout ll, @NonNull ImageView ivEmpty) {
        this.root = root;
        this.rlTop = rlTop;
        this.ivBack = ivBack;
        this.tvTitle = tvTitle;
        this.ivSwitch = ivSwitch;
        this.ivHome = ivHome;
        this.ivScan = ivScan;
        this.tvUrl = tvUrl;
        this.refreshLayout = refreshLayout;
        this.ll = ll;
        this.ivEmpty = ivEmpty;
    }

    @NonNull
    public static FragmentShopMainBinding bind(@NonNull View rootView) {
        // Each view is looked up under the root; a missing one throws with its resource name.
        LinearLayout rlTop = ViewBindings.findChildViewById(rootView, R.id.rl_top);
        if (rlTop == null) throw missing(rootView, R.id.rl_top);
        ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.iv_back);
        if (ivBack == null) throw missing(rootView, R.id.iv_back);
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
        if (tvTitle == null) throw missing(rootView, R.id.tv_title);
        ImageView ivSwitch = ViewBindings.findChildViewById(rootView, R.id.iv_switch);
        if (ivSwitch == null) throw missing(rootView, R.id.iv_switch);
        ImageView ivHome = ViewBindings.findChildViewById(rootView, R.id.iv_home);
        if (ivHome == null) throw missing(rootView, R.id.iv_home);
        ImageView ivScan = ViewBindings.findChildViewById(rootView, R.id.iv_scan);
        if (ivScan == null) throw missing(rootView, R.id.iv_scan);
        TextView tvUrl = ViewBindings.findChildViewById(rootView, R.id.tv_url);
        if (tvUrl == null) throw missing(rootView, R.id.tv_url);
        SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, R.id.refresh_layout);
        if (refreshLayout == null) throw missing(rootView, R.id.refresh_layout);
        LinearLayout ll = ViewBindings.findChildViewById(rootView, R.id.ll);
        if (ll == null) throw missing(rootView, R.id.ll);
        ImageView ivEmpty = ViewBindings.findChildViewById(rootView, R.id.iv_empty);
        if (ivEmpty == null) throw missing(rootView, R.id.iv_empty);
        return new FragmentShopMainBinding((FrameLayout) rootView, rlTop, ivBack, tvTitle, ivSwitch, ivHome, ivScan, tvUrl, refreshLayout, ll, ivEmpty);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentShopMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentShopMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                  boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_shop_main, parent, false);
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
