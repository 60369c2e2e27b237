package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.norvovia.ui.web.utils.GuardedTbsWebView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

/**
 * Holds the views of fragment_tbs_agent: top bar, progress bar, url line, X5 web view and the load-failed retry.
 */
public final class FragmentTbsAgentBinding implements ViewBinding {
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final LinearLayout rlTop;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final ImageView ivClose;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final ImageView ivRefresh;

    @NonNull
    public final ProgressBar pbWebViewProgress;

    @NonNull
    public final TextView tvUrl;

    @NonNull
    public final SmartRefreshLayout refreshLayout;

    @NonNull
    public final GuardedTbsWebView webView;

    @NonNull
    public final TextView tvLoadFailed;

    private FragmentTbsAgentBinding(@NonNull FrameLayout root, @NonNull LinearLayout rlTop, @NonNull ImageView ivBack, @NonNull ImageView ivClose, @NonNull TextView tvTitle, @NonNull ImageView ivRefresh, @NonNull ProgressBar pbWebViewProgress, @NonNull TextView tvUrl, @NonNull SmartRefreshLayout refreshLayout, @NonNull GuardedTbsWebView webView, @NonNull TextView tvLoadFailed) {
        this.root = root;
        this.rlTop = rlTop;
        this.ivBack = ivBack;
        this.ivClose = ivClose;
        this.tvTitle = tvTitle;
        this.ivRefresh = ivRefresh;
        this.pbWebViewProgress = pbWebViewProgress;
        this.tvUrl = tvUrl;
        this.refreshLayout = refreshLayout;
        this.webView = webView;
        this.tvLoadFailed = tvLoadFailed;
    }

    @NonNull
    public static FragmentTbsAgentBinding bind(@NonNull View rootView) {
        // Each view is looked up under the root; a missing one throws with its resource name.
        LinearLayout rlTop = ViewBindings.findChildViewById(rootView, R.id.rl_top);
        if (rlTop == null) throw missing(rootView, R.id.rl_top);
        ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.iv_back);
        if (ivBack == null) throw missing(rootView, R.id.iv_back);
        ImageView ivClose = ViewBindings.findChildViewById(rootView, R.id.iv_close);
        if (ivClose == null) throw missing(rootView, R.id.iv_close);
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
        if (tvTitle == null) throw missing(rootView, R.id.tv_title);
        ImageView ivRefresh = ViewBindings.findChildViewById(rootView, R.id.iv_refresh);
        if (ivRefresh == null) throw missing(rootView, R.id.iv_refresh);
        ProgressBar pbWebViewProgress = ViewBindings.findChildViewById(rootView, R.id.pb_web_view_progress);
        if (pbWebViewProgress == null) throw missing(rootView, R.id.pb_web_view_progress);
        TextView tvUrl = ViewBindings.findChildViewById(rootView, R.id.tv_url);
        if (tvUrl == null) throw missing(rootView, R.id.tv_url);
        SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, R.id.refresh_layout);
        if (refreshLayout == null) throw missing(rootView, R.id.refresh_layout);
        GuardedTbsWebView webView = ViewBindings.findChildViewById(rootView, R.id.web_view);
        if (webView == null) throw missing(rootView, R.id.web_view);
        TextView tvLoadFailed = ViewBindings.findChildViewById(rootView, R.id.tv_load_failed);
        if (tvLoadFailed == null) throw missing(rootView, R.id.tv_load_failed);
        return new FragmentTbsAgentBinding((FrameLayout) rootView, rlTop, ivBack, ivClose, tvTitle, ivRefresh, pbWebViewProgress, tvUrl, refreshLayout, webView, tvLoadFailed);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentTbsAgentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTbsAgentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                  boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_tbs_agent, parent, false);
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
