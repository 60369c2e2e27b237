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
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * Holds the views of fragment_main_mall. The mall tab: title bar, the debug url line, the web page
 * container (ll) and the no-shop notice.
 */
public final class FragmentMainMallBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootLayout;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvUrl;

    @NonNull
    public final SmartRefreshLayout refreshLayout;

    @NonNull
    public final LinearLayout ll;

    @NonNull
    public final LinearLayout layoutNoShop;

    private FragmentMainMallBinding(@NonNull FrameLayout rootLayout,
                                    @NonNull ImageView ivBack,
                                    @NonNull TextView tvTitle,
                                    @NonNull TextView tvUrl,
                                    @NonNull SmartRefreshLayout refreshLayout,
                                    @NonNull LinearLayout ll,
                                    @NonNull LinearLayout layoutNoShop) {
        this.rootLayout = rootLayout;
        this.ivBack = ivBack;
        this.tvTitle = tvTitle;
        this.tvUrl = tvUrl;
        this.refreshLayout = refreshLayout;
        this.ll = ll;
        this.layoutNoShop = layoutNoShop;
    }

    @NonNull
    public static FragmentMainMallBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.ivBack);
        if (ivBack == null) {
            throw missing(rootView, R.id.ivBack);
        }
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tvTitle);
        if (tvTitle == null) {
            throw missing(rootView, R.id.tvTitle);
        }
        TextView tvUrl = ViewBindings.findChildViewById(rootView, R.id.tvUrl);
        if (tvUrl == null) {
            throw missing(rootView, R.id.tvUrl);
        }
        SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, R.id.refreshLayout);
        if (refreshLayout == null) {
            throw missing(rootView, R.id.refreshLayout);
        }
        LinearLayout ll = ViewBindings.findChildViewById(rootView, R.id.ll);
        if (ll == null) {
            throw missing(rootView, R.id.ll);
        }
        LinearLayout layoutNoShop = ViewBindings.findChildViewById(rootView, R.id.layoutNoShop);
        if (layoutNoShop == null) {
            throw missing(rootView, R.id.layoutNoShop);
        }
        return new FragmentMainMallBinding((FrameLayout) rootView, ivBack, tvTitle, tvUrl, refreshLayout, ll, layoutNoShop);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentMainMallBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentMainMallBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_main_mall, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootLayout;
    }
}
