/*
 * Binds the activity_splash layout, whose RelativeLayout root contains one required FrameLayout
 * with id adsFl. inflate builds the tree, bind looks up that frame and fails if it is missing, and
 * the constructor stores the root twice (rootLayout, contentLayout) alongside the frame.
 */
package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

public final class ActivitySplashBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final FrameLayout adsFl;

    @NonNull
    public final RelativeLayout contentLayout;

    public ActivitySplashBinding(@NonNull RelativeLayout rootLayout,
                                 @NonNull FrameLayout adsFl,
                                 @NonNull RelativeLayout contentLayout) {
        this.rootLayout = rootLayout;
        this.adsFl = adsFl;
        this.contentLayout = contentLayout;
    }

    @NonNull
    public static ActivitySplashBinding bind(@NonNull View rootView) {
        // The frame is searched among the root's descendants. If it is missing, the
        // NullPointerException names the adsFl id by resource name.
        int adsFrameId = R.id.adsFl;
        FrameLayout adsFl = ViewBindings.findChildViewById(rootView, adsFrameId);
        if (adsFl == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(adsFrameId));
        }

        // The root is cast after the frame check passes. A root that is not a RelativeLayout
        // throws ClassCastException here.
        RelativeLayout root = (RelativeLayout) rootView;
        // One root object is used for both RelativeLayout fields.
        return new ActivitySplashBinding(root, adsFl, root);
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // The parent only provides layout params, and the returned value is the layout root.
        // Attaching afterwards requires parent to be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootLayout;
    }
}
