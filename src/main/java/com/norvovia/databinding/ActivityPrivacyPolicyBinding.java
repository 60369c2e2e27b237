/*
 * Produces a typed holder for the activity_privacy_policy layout. inflate creates the views and
 * bind checks for the single required frame_container child. The constructor then records the root
 * twice, as rootLayout and contentLayout, and records the frame once. getRoot() returns the
 * ConstraintLayout a caller installs as the screen's content.
 */
package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

public final class ActivityPrivacyPolicyBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final FrameLayout frameContainer;

    @NonNull
    public final ConstraintLayout contentLayout;

    public ActivityPrivacyPolicyBinding(@NonNull ConstraintLayout rootLayout,
                                        @NonNull FrameLayout frameContainer,
                                        @NonNull ConstraintLayout contentLayout) {
        this.rootLayout = rootLayout;
        this.frameContainer = frameContainer;
        this.contentLayout = contentLayout;
    }

    @NonNull
    public static ActivityPrivacyPolicyBinding bind(@NonNull View rootView) {
        // Only descendants of rootView are searched. A null result ends binding with a
        // NullPointerException that names frame_container by its resource name.
        int frameContainerId = R.id.frame_container;
        FrameLayout frameContainer = ViewBindings.findChildViewById(rootView, frameContainerId);
        if (frameContainer == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(frameContainerId));
        }

        // This cast runs after the frame lookup has succeeded. A root that is not a
        // ConstraintLayout throws ClassCastException at this point.
        ConstraintLayout root = (ConstraintLayout) rootView;
        // Both ConstraintLayout fields receive this one root, so either can be used
        // interchangeably.
        return new ActivityPrivacyPolicyBinding(root, frameContainer, root);
    }

    @NonNull
    public static ActivityPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent,
                                                       boolean attachToParent) {
        // The parent only shapes the root's layout params during inflation. Because attach is
        // false, the call returns the layout root that bind needs. If attachToParent is true,
        // parent must not be null.
        View root = inflater.inflate(R.layout.activity_privacy_policy, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
