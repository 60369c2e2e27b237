package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.norvovia.ui.web.utils.GuardedTbsWebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

/**
 * Holds the views of fragment_tbs_message: title bar with the unread dot and gesture button, url line and the X5 web view.
 */
public final class FragmentTbsMessageBinding implements ViewBinding {
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final LinearLayout titleBar;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final View redDot;

    @NonNull
    public final ImageView btnGesture;

    @NonNull
    public final ImageView ivRefresh;

    @NonNull
    public final TextView tvUrl;

    @NonNull
    public final GuardedTbsWebView webView;

    private FragmentTbsMessageBinding(@NonNull FrameLayout root, @NonNull LinearLayout titleBar, @NonNull ImageView ivBack, @NonNull TextView tvTitle, @NonNull View redDot, @NonNull ImageView btnGesture, @NonNull ImageView ivRefresh, @NonNull TextView tvUrl, @NonNull GuardedTbsWebView webView) {
        this.root = root;
        this.titleBar = titleBar;
        this.ivBack = ivBack;
        this.tvTitle = tvTitle;
        this.redDot = redDot;
        this.btnGesture = btnGesture;
        this.ivRefresh = ivRefresh;
        this.tvUrl = tvUrl;
        this.webView = webView;
    }

    @NonNull
    public static FragmentTbsMessageBinding bind(@NonNull View rootView) {
        // Each view is looked up under the root; a missing one throws with its resource name.
        LinearLayout titleBar = ViewBindings.findChildViewById(rootView, R.id.title_bar);
        if (titleBar == null) throw missing(rootView, R.id.title_bar);
        ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.iv_back);
        if (ivBack == null) throw missing(rootView, R.id.iv_back);
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
        if (tvTitle == null) throw missing(rootView, R.id.tv_title);
        View redDot = ViewBindings.findChildViewById(rootView, R.id.red_dot);
        if (redDot == null) throw missing(rootView, R.id.red_dot);
        ImageView btnGesture = ViewBindings.findChildViewById(rootView, R.id.btn_gesture);
        if (btnGesture == null) throw missing(rootView, R.id.btn_gesture);
        ImageView ivRefresh = ViewBindings.findChildViewById(rootView, R.id.iv_refresh);
        if (ivRefresh == null) throw missing(rootView, R.id.iv_refresh);
        TextView tvUrl = ViewBindings.findChildViewById(rootView, R.id.tv_url);
        if (tvUrl == null) throw missing(rootView, R.id.tv_url);
        GuardedTbsWebView webView = ViewBindings.findChildViewById(rootView, R.id.web_view);
        if (webView == null) throw missing(rootView, R.id.web_view);
        return new FragmentTbsMessageBinding((FrameLayout) rootView, titleBar, ivBack, tvTitle, redDot, btnGesture, ivRefresh, tvUrl, webView);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentTbsMessageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTbsMessageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                  boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_tbs_message, parent, false);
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
