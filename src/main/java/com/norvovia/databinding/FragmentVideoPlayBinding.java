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
import com.norvovia.widget.VideoPlayView;

/**
 * Holds the views of fragment_video_play. The player and the title bar laid over it.
 */
public final class FragmentVideoPlayBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootLayout;

    @NonNull
    public final VideoPlayView playerView;

    @NonNull
    public final LinearLayout llTitle;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final TextView tvTitle;

    private FragmentVideoPlayBinding(@NonNull FrameLayout rootLayout,
                                     @NonNull VideoPlayView playerView,
                                     @NonNull LinearLayout llTitle,
                                     @NonNull ImageView ivBack,
                                     @NonNull TextView tvTitle) {
        this.rootLayout = rootLayout;
        this.playerView = playerView;
        this.llTitle = llTitle;
        this.ivBack = ivBack;
        this.tvTitle = tvTitle;
    }

    @NonNull
    public static FragmentVideoPlayBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        VideoPlayView playerView = ViewBindings.findChildViewById(rootView, R.id.playerView);
        if (playerView == null) {
            throw missing(rootView, R.id.playerView);
        }
        LinearLayout llTitle = ViewBindings.findChildViewById(rootView, R.id.llTitle);
        if (llTitle == null) {
            throw missing(rootView, R.id.llTitle);
        }
        ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.ivBack);
        if (ivBack == null) {
            throw missing(rootView, R.id.ivBack);
        }
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tvTitle);
        if (tvTitle == null) {
            throw missing(rootView, R.id.tvTitle);
        }
        return new FragmentVideoPlayBinding((FrameLayout) rootView, playerView, llTitle, ivBack, tvTitle);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentVideoPlayBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentVideoPlayBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_video_play, parent, false);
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
