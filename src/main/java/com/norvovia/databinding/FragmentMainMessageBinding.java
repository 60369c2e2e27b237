package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

/**
 * Holds the views of fragment_main_message: title bar, url line, web container and the empty state.
 */
public final class FragmentMainMessageBinding implements ViewBinding {
    @NonNull
    public final FrameLayout root;

    @NonNull
    public final LinearLayout clTitleBar;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final ImageView ivRefresh;

    @NonNull
    public final TextView tvUrl;

    @NonNull
    public final LinearLayout ll;

    @NonNull
    public final LinearLayout llEmpty;

    @NonNull
    public final TextView tvReload;

    private FragmentMainMessageBinding(@NonNull FrameLayout root, @NonNull LinearLayout clTitleBar, @NonNull ImageView ivBack, @NonNull TextView tvTitle, @NonNull ImageView ivRefresh, @NonNull TextView tvUrl, @NonNull LinearLayout ll, @NonNull LinearLayout llEmpty, @NonNull TextView tvReload) {
        this.root = root;
        this.clTitleBar = clTitleBar;
        this.ivBack = ivBack;
        this.tvTitle = tvTitle;
        this.ivRefresh = ivRefresh;
        this.tvUrl = tvUrl;
        this.ll = ll;
        this.llEmpty = llEmpty;
        this.tvReload = tvReload;
    }

    @NonNull
    public static FragmentMainMessageBinding bind(@NonNull View rootView) {
        // Each view is looked up under the root; a missing one throws with its resource name.
        LinearLayout clTitleBar = ViewBindings.findChildViewById(rootView, R.id.cl_title_bar);
        if (clTitleBar == null) throw missing(rootView, R.id.cl_title_bar);
        ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.iv_back);
        if (ivBack == null) throw missing(rootView, R.id.iv_back);
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
        if (tvTitle == null) throw missing(rootView, R.id.tv_title);
        ImageView ivRefresh = ViewBindings.findChildViewById(rootView, R.id.iv_refresh);
        if (ivRefresh == null) throw missing(rootView, R.id.iv_refresh);
        TextView tvUrl = ViewBindings.findChildViewById(rootView, R.id.tv_url);
        if (tvUrl == null) throw missing(rootView, R.id.tv_url);
        LinearLayout ll = ViewBindings.findChildViewById(rootView, R.id.ll);
        if (ll == null) throw missing(rootView, R.id.ll);
        LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, R.id.ll_empty);
        if (llEmpty == null) throw missing(rootView, R.id.ll_empty);
        TextView tvReload = ViewBindings.findChildViewById(rootView, R.id.tv_reload);
        if (tvReload == null) throw missing(rootView, R.id.tv_reload);
        return new FragmentMainMessageBinding((FrameLayout) rootView, clTitleBar, ivBack, tvTitle, ivRefresh, tvUrl, ll, llEmpty, tvReload);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentMainMessageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentMainMessageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                  boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_main_message, parent, false);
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
