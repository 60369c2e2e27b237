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
 * Holds the views of fragment_we: top bar with its title block, url line and the web container.
 */
public final class FragmentWeBinding implements ViewBinding {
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
    public final TextView tvSwitch;

    @NonNull
    public final ImageView ivHome;

    @NonNull
    public final ImageView ivSetting;

    @NonNull
    public final TextView tvScan;

    @NonNull
    public final TextView tvUrl;

    @NonNull
    public final SmartRefreshLayout refreshLayout;

    @NonNull
    public final LinearLayout ll;

    private FragmentWeBinding(@NonNull FrameLayout root, @NonNull LinearLayout rlTop, @NonNull ImageView ivBack, @NonNull LinearLayout llTitle, @NonNull TextView tvTitle, @NonNull TextView tvSwitch, @NonNull ImageView ivHome, @NonNull ImageView ivSetting, @NonNull TextView tvScan, @NonNull TextView tvUrl, @NonNull SmartRefreshLayout refreshLayout, @NonNull LinearLayout ll) {
        this.root = root;
        this.rlTop = rlTop;
        this.ivBack = ivBack;
        this.llTitle = llTitle;
        this.tvTitle = tvTitle;
        this.tvSwitch = tvSwitch;
        this.ivHome = ivHome;
        this.ivSetting = ivSetting;
        this.tvScan = tvScan;
        this.tvUrl = tvUrl;
        this.refreshLayout = refreshLayout;
        this.ll = ll;
    }

    @NonNull
    public static FragmentWeBinding bind(@NonNull View rootView) {
        // Each view is looked up under the root; a missing one throws with its resource name.
        LinearLayout rlTop = ViewBindings.findChildViewById(rootView, R.id.rl_top);
        if (rlTop == null) throw missing(rootView, R.id.rl_top);
        ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.iv_back);
        if (ivBack == null) throw missing(rootView, R.id.iv_back);
        LinearLayout llTitle = ViewBindings.findChildViewById(rootView, R.id.ll_title);
        if (llTitle == null) throw missing(rootView, R.id.ll_title);
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
        if (tvTitle == null) throw missing(rootView, R.id.tv_title);
        TextView tvSwitch = ViewBindings.findChildViewById(rootView, R.id.tv_switch);
        if (tvSwitch == null) throw missing(rootView, R.id.tv_switch);
        ImageView ivHome = ViewBindings.findChildViewById(rootView, R.id.iv_home);
        if (ivHome == null) throw missing(rootView, R.id.iv_home);
        ImageView ivSetting = ViewBindings.findChildViewById(rootView, R.id.iv_setting);
        if (ivSetting == null) throw missing(rootView, R.id.iv_setting);
        TextView tvScan = ViewBindings.findChildViewById(rootView, R.id.tv_scan);
        if (tvScan == null) throw missing(rootView, R.id.tv_scan);
        TextView tvUrl = ViewBindings.findChildViewById(rootView, R.id.tv_url);
        if (tvUrl == null) throw missing(rootView, R.id.tv_url);
        SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, R.id.refresh_layout);
        if (refreshLayout == null) throw missing(rootView, R.id.refresh_layout);
        LinearLayout ll = ViewBindings.findChildViewById(rootView, R.id.ll);
        if (ll == null) throw missing(rootView, R.id.ll);
        return new FragmentWeBinding((FrameLayout) rootView, rlTop, ivBack, llTitle, tvTitle, tvSwitch, ivHome, ivSetting, tvScan, tvUrl, refreshLayout, ll);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentWeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentWeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                  boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_we, parent, false);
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
