/*
 * Gives typed access to the views of the activity_h5_topic_live_tbs layout. inflate builds the
 * view tree and passes its root to bind. bind checks that the one required child exists and then
 * stores the references through the constructor. Callers read the public fields and use getRoot()
 * as the screen's content view.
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

public final class ActivityH5TopicLiveTbsBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final FrameLayout frameContainer;

    @NonNull
    public final ConstraintLayout contentLayout;

    public ActivityH5TopicLiveTbsBinding(@NonNull ConstraintLayout rootLayout,
                                         @NonNull FrameLayout frameContainer,
                                         @NonNull ConstraintLayout contentLayout) {
        this.rootLayout = rootLayout;
        this.frameContainer = frameContainer;
        this.contentLayout = contentLayout;
    }

    @NonNull
    public static ActivityH5TopicLiveTbsBinding bind(@NonNull View rootView) {
        // The id is searched among the root's descendants. If it is not found, the exception
        // message gives the id's resource name, so the missing entry can be traced in the layout
        // XML.
        int frameContainerId = R.id.frame_container;
        FrameLayout frameContainer = ViewBindings.findChildViewById(rootView, frameContainerId);
        if (frameContainer == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(frameContainerId));
        }

        // This cast runs only after the child check has passed. A root that is not a
        // ConstraintLayout throws ClassCastException here.
        ConstraintLayout root = (ConstraintLayout) rootView;
        // The root is passed twice, so rootLayout and contentLayout always refer to one and the
        // same view.
        return new ActivityH5TopicLiveTbsBinding(root, frameContainer, root);
    }

    @NonNull
    public static ActivityH5TopicLiveTbsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityH5TopicLiveTbsBinding inflate(@NonNull LayoutInflater inflater,
                                                        @Nullable ViewGroup parent,
                                                        boolean attachToParent) {
        // The parent goes to the inflater only so the root gets matching layout params. Attaching
        // is done by hand because attaching during inflate would return the parent, not the layout
        // root. When attachToParent is true, parent must be non-null.
        View root = inflater.inflate(R.layout.activity_h5_topic_live_tbs, parent, false);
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
