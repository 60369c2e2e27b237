/*
 * Creates a typed view holder for the activity_manage_setings layout. inflate builds the tree, and
 * bind requires the frame_container child before calling the constructor. The root
 * ConstraintLayout is exposed as both rootLayout and contentLayout, and frameContainer is the slot
 * the screen's content is placed into.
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

public final class ActivityManageSetingsBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final FrameLayout frameContainer;

    @NonNull
    public final ConstraintLayout contentLayout;

    public ActivityManageSetingsBinding(@NonNull ConstraintLayout rootLayout,
                                        @NonNull FrameLayout frameContainer,
                                        @NonNull ConstraintLayout contentLayout) {
        this.rootLayout = rootLayout;
        this.frameContainer = frameContainer;
        this.contentLayout = contentLayout;
    }

    @NonNull
    public static ActivityManageSetingsBinding bind(@NonNull View rootView) {
        // The id is searched below the root. When it is absent, the exception reports the id's
        // resource name rather than its number.
        int frameContainerId = R.id.frame_container;
        FrameLayout frameContainer = ViewBindings.findChildViewById(rootView, frameContainerId);
        if (frameContainer == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(frameContainerId));
        }

        // The cast happens only after frame_container was found. A root of another type raises
        // ClassCastException here.
        ConstraintLayout root = (ConstraintLayout) rootView;
        // The same root instance is passed for the first and third arguments, so the two
        // ConstraintLayout fields never differ.
        return new ActivityManageSetingsBinding(root, frameContainer, root);
    }

    @NonNull
    public static ActivityManageSetingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityManageSetingsBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent,
                                                       boolean attachToParent) {
        // Passing parent with attach set to false gives the root proper layout params while still
        // returning the root itself. The manual addView then attaches it, and it requires parent
        // to be non-null.
        View root = inflater.inflate(R.layout.activity_manage_setings, parent, false);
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
