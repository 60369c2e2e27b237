package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

/**
 * Holds the views of activity_guidance. The guidance page: the app's welcome and the button that
 * leads to login.
 */
public final class ActivityGuidanceBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final ImageView ivLogo;

    @NonNull
    public final TextView tvWelcome;

    @NonNull
    public final TextView tvStart;

    private ActivityGuidanceBinding(@NonNull LinearLayout rootLayout,
                                    @NonNull ImageView ivLogo,
                                    @NonNull TextView tvWelcome,
                                    @NonNull TextView tvStart) {
        this.rootLayout = rootLayout;
        this.ivLogo = ivLogo;
        this.tvWelcome = tvWelcome;
        this.tvStart = tvStart;
    }

    @NonNull
    public static ActivityGuidanceBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        ImageView ivLogo = ViewBindings.findChildViewById(rootView, R.id.ivLogo);
        if (ivLogo == null) {
            throw missing(rootView, R.id.ivLogo);
        }
        TextView tvWelcome = ViewBindings.findChildViewById(rootView, R.id.tvWelcome);
        if (tvWelcome == null) {
            throw missing(rootView, R.id.tvWelcome);
        }
        TextView tvStart = ViewBindings.findChildViewById(rootView, R.id.tvStart);
        if (tvStart == null) {
            throw missing(rootView, R.id.tvStart);
        }
        return new ActivityGuidanceBinding((LinearLayout) rootView, ivLogo, tvWelcome, tvStart);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static ActivityGuidanceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityGuidanceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_guidance, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootLayout;
    }
}
