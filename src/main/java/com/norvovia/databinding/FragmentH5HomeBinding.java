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
 * Holds the views of fragment_h5_home: top bar, url line and the web container inside the refresh layout.
 */
public final class FragmentH5HomeBinding implements ViewBinding {
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final LinearLayout rlTop;

    @NonNull
    public final ImageView backRefresh;

    @NonNull
    public final TextView tvActionbarTitle;

    @NonNull
    public final ImageView ivHeaderSetting;

    @NonNull
    public final ImageView ivHeaderSwitch;

    @NonNull
    public final ImageView ivHeaderMall;

    @NonNull
    public final ImageView ivHeaderScan;

    @NonNull
    public final TextView tvUrl;

    @NonNull
    public final SmartRefreshLayout refreshLayout;

    @NonNull
    public final LinearLayout ll;

    @NonNull
    public final ImageView ivMallHint;

    private FragmentH5HomeBinding(@NonNull FrameLayout root, @NonNull LinearLayout rlTop, @NonNull ImageView backRefresh, @NonNull TextView tvActionbarTitle, @NonNull ImageView ivHeaderSetting, @NonNull ImageView ivHeaderSwitch, @NonNull ImageView ivHeaderMall, @NonNull ImageView ivHeaderScan, @NonNull TextView tvUrl, @NonNull SmartRefreshLayout refreshLayout, @NonNull LinearLayout ll, @NonNull ImageView ivMallHint) {
        this.root = root;
        this.rlTop = rlTop;
        this.backRefresh = backRefresh;
        this.tvActionbarTitle = tvActionbarTitle;
        this.ivHeaderSetting = ivHeaderSetting;
        this.ivHeaderSwitch = ivHeaderSwitch;
        this.ivHeaderMall = ivHeaderMall;
        this.ivHeaderScan = ivHeaderScan;
        this.tvUrl = tvUrl;
        this.refreshLayout = refreshLayout;
        this.ll = ll;
        this.ivMallHint = ivMallHint;
    }

    @NonNull
    public static FragmentH5HomeBinding bind(@NonNull View rootView) {
        // Each view is looked up under the root; a missing one throws with its resource name.
        LinearLayout rlTop = ViewBindings.findChildViewById(rootView, R.id.rl_top);
        if (rlTop == null) throw missing(rootView, R.id.rl_top);
        ImageView backRefresh = ViewBindings.findChildViewById(rootView, R.id.back_refresh);
        if (backRefresh == null) throw missing(rootView, R.id.back_refresh);
        TextView tvActionbarTitle = ViewBindings.findChildViewById(rootView, R.id.tv_actionbar_title);
        if (tvActionbarTitle == null) throw missing(rootView, R.id.tv_actionbar_title);
        ImageView ivHeaderSetting = ViewBindings.findChildViewById(rootView, R.id.iv_header_setting);
        if (ivHeaderSetting == null) throw missing(rootView, R.id.iv_header_setting);
        ImageView ivHeaderSwitch = ViewBindings.findChildViewById(rootView, R.id.iv_header_switch);
        if (ivHeaderSwitch == null) throw missing(rootView, R.id.iv_header_switch);
        ImageView ivHeaderMall = ViewBindings.findChildViewById(rootView, R.id.iv_header_mall);
        if (ivHeaderMall == null) throw missing(rootView, R.id.iv_header_mall);
        ImageView ivHeaderScan = ViewBindings.findChildViewById(rootView, R.id.iv_header_scan);
        if (ivHeaderScan == null) throw missing(rootView, R.id.iv_header_scan);
        TextView tvUrl = ViewBindings.findChildViewById(rootView, R.id.tv_url);
        if (tvUrl == null) throw missing(rootView, R.id.tv_url);
        SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, R.id.refresh_layout);
        if (refreshLayout == null) throw missing(rootView, R.id.refresh_layout);
        LinearLayout ll = ViewBindings.findChildViewById(rootView, R.id.ll);
        if (ll == null) throw missing(rootView, R.id.ll);
        ImageView ivMallHint = ViewBindings.findChildViewById(rootView, R.id.iv_mall_hint);
        if (ivMallHint == null) throw missing(rootView, R.id.iv_mall_hint);
        return new FragmentH5HomeBinding((FrameLayout) rootView, rlTop, backRefresh, tvActionbarTitle, ivHeaderSetting, ivHeaderSwitch, ivHeaderMall, ivHeaderScan, tvUrl, refreshLayout, ll, ivMallHint);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentH5HomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentH5HomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                  boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_h5_home, parent, false);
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
