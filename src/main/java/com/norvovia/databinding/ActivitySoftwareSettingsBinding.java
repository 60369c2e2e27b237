/*
 * Provides typed references into the activity_software_settings layout. inflate creates the tree
 * and passes its root to bind, which requires the frame_container child before constructing the
 * holder. The root ConstraintLayout serves as both rootLayout and contentLayout, and
 * frameContainer is the child that holds the screen's inner content.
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

public final class ActivitySoftwareSettingsBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final FrameLayout frameContainer;

    @NonNull
    public final ConstraintLayout contentLayout;

    public ActivitySoftwareSettingsBinding(@NonNull ConstraintLayout rootLayout,
                                           @NonNull FrameLayout frameContainer,
                                           @NonNull ConstraintLayout contentLayout) {
        this.rootLayout = rootLayout;
        this.frameContainer = frameContainer;
        this.contentLayout = contentLayout;
    }

    @NonNull
    public static ActivitySoftwareSettingsBinding bind(@NonNull View rootView) {
        // The search covers the root's descendants. On a miss, the exception message names
        // frame_container by its resource name so the gap in the layout can be located.
        int frameContainerId = R.id.frame_container;
        FrameLayout frameContainer = ViewBindings.findChildViewById(rootView, frameContainerId);
        if (frameContainer == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(frameContainerId));
        }

        // The cast follows the successful frame lookup. A root that is not a ConstraintLayout ends
        // in ClassCastException here.
        ConstraintLayout root = (ConstraintLayout) rootView;
        // root fills both the first and third constructor slots, so rootLayout and contentLayout
        // are always one object.
        return new ActivitySoftwareSettingsBinding(root, frameContainer, root);
    }

    @NonNull
    public static ActivitySoftwareSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySoftwareSettingsBinding inflate(@NonNull LayoutInflater inflater,
                                                          @Nullable ViewGroup parent,
                                                          boolean attachToParent) {
        // The parent gives the root layout params, while attach stays false so the call returns
        // the root itself. Adding it to parent afterwards needs a non-null parent whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_software_settings, parent, false);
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
