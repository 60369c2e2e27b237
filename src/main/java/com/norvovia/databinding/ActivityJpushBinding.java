package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norvovia.R;

/**
 * Holds the views of activity_jpush: an empty FrameLayout, since the push trampoline shows nothing.
 */
public final class ActivityJpushBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootLayout;

    public ActivityJpushBinding(@NonNull FrameLayout rootLayout) {
        this.rootLayout = rootLayout;
    }

    @NonNull
    public static ActivityJpushBinding bind(@NonNull View rootView) {
        return new ActivityJpushBinding((FrameLayout) rootView);
    }

    @NonNull
    public static ActivityJpushBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityJpushBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_jpush, parent, false);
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
