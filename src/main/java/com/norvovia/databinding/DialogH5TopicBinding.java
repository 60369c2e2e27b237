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
 * Holds the views of dialog_h5_topic. The topic popup: the live card or the H5 card, one of them
 * shown.
 */
public final class DialogH5TopicBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootLayout;

    @NonNull
    public final LinearLayout layoutLive;

    @NonNull
    public final TextView tvLiveTitle;

    @NonNull
    public final ImageView ivCover;

    @NonNull
    public final TextView btnWatch;

    @NonNull
    public final LinearLayout layoutH5;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvRoomId;

    @NonNull
    public final TextView btnOpenH5;

    private DialogH5TopicBinding(@NonNull FrameLayout rootLayout,
                                 @NonNull LinearLayout layoutLive,
                                 @NonNull TextView tvLiveTitle,
                                 @NonNull ImageView ivCover,
                                 @NonNull TextView btnWatch,
                                 @NonNull LinearLayout layoutH5,
                                 @NonNull TextView tvTitle,
                                 @NonNull TextView tvRoomId,
                                 @NonNull TextView btnOpenH5) {
        this.rootLayout = rootLayout;
        this.layoutLive = layoutLive;
        this.tvLiveTitle = tvLiveTitle;
        this.ivCover = ivCover;
        this.btnWatch = btnWatch;
        this.layoutH5 = layoutH5;
        this.tvTitle = tvTitle;
        this.tvRoomId = tvRoomId;
        this.btnOpenH5 = btnOpenH5;
    }

    @NonNull
    public static DialogH5TopicBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        LinearLayout layoutLive = ViewBindings.findChildViewById(rootView, R.id.layoutLive);
        if (layoutLive == null) {
            throw missing(rootView, R.id.layoutLive);
        }
        TextView tvLiveTitle = ViewBindings.findChildViewById(rootView, R.id.tvLiveTitle);
        if (tvLiveTitle == null) {
            throw missing(rootView, R.id.tvLiveTitle);
        }
        ImageView ivCover = ViewBindings.findChildViewById(rootView, R.id.ivCover);
        if (ivCover == null) {
            throw missing(rootView, R.id.ivCover);
        }
        TextView btnWatch = ViewBindings.findChildViewById(rootView, R.id.btnWatch);
        if (btnWatch == null) {
            throw missing(rootView, R.id.btnWatch);
        }
        LinearLayout layoutH5 = ViewBindings.findChildViewById(rootView, R.id.layoutH5);
        if (layoutH5 == null) {
            throw missing(rootView, R.id.layoutH5);
        }
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tvTitle);
        if (tvTitle == null) {
            throw missing(rootView, R.id.tvTitle);
        }
        TextView tvRoomId = ViewBindings.findChildViewById(rootView, R.id.tvRoomId);
        if (tvRoomId == null) {
            throw missing(rootView, R.id.tvRoomId);
        }
        TextView btnOpenH5 = ViewBindings.findChildViewById(rootView, R.id.btnOpenH5);
        if (btnOpenH5 == null) {
            throw missing(rootView, R.id.btnOpenH5);
        }
        return new DialogH5TopicBinding((FrameLayout) rootView, layoutLive, tvLiveTitle, ivCover, btnWatch, layoutH5, tvTitle, tvRoomId, btnOpenH5);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static DialogH5TopicBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogH5TopicBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_h5_topic, parent, false);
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
