package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

/**
 * Holds the views of dialog_slider_validation. The slider challenge: its web page container, the
 * loading and error layers and the close button.
 */
public final class DialogSliderValidationBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootLayout;

    @NonNull
    public final FrameLayout webContainer;

    @NonNull
    public final FrameLayout layoutLoading;

    @NonNull
    public final LinearLayout layoutError;

    @NonNull
    public final TextView tvErrorMessage;

    @NonNull
    public final TextView btnRetry;

    @NonNull
    public final TextView btnClose;

    private DialogSliderValidationBinding(@NonNull FrameLayout rootLayout,
                                          @NonNull FrameLayout webContainer,
                                          @NonNull FrameLayout layoutLoading,
                                          @NonNull LinearLayout layoutError,
                                          @NonNull TextView tvErrorMessage,
                                          @NonNull TextView btnRetry,
                                          @NonNull TextView btnClose) {
        this.rootLayout = rootLayout;
        this.webContainer = webContainer;
        this.layoutLoading = layoutLoading;
        this.layoutError = layoutError;
        this.tvErrorMessage = tvErrorMessage;
        this.btnRetry = btnRetry;
        this.btnClose = btnClose;
    }

    @NonNull
    public static DialogSliderValidationBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        FrameLayout webContainer = ViewBindings.findChildViewById(rootView, R.id.webContainer);
        if (webContainer == null) {
            throw missing(rootView, R.id.webContainer);
        }
        FrameLayout layoutLoading = ViewBindings.findChildViewById(rootView, R.id.layoutLoading);
        if (layoutLoading == null) {
            throw missing(rootView, R.id.layoutLoading);
        }
        LinearLayout layoutError = ViewBindings.findChildViewById(rootView, R.id.layoutError);
        if (layoutError == null) {
            throw missing(rootView, R.id.layoutError);
        }
        TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, R.id.tvErrorMessage);
        if (tvErrorMessage == null) {
            throw missing(rootView, R.id.tvErrorMessage);
        }
        TextView btnRetry = ViewBindings.findChildViewById(rootView, R.id.btnRetry);
        if (btnRetry == null) {
            throw missing(rootView, R.id.btnRetry);
        }
        TextView btnClose = ViewBindings.findChildViewById(rootView, R.id.btnClose);
        if (btnClose == null) {
            throw missing(rootView, R.id.btnClose);
        }
        return new DialogSliderValidationBinding((FrameLayout) rootView, webContainer, layoutLoading, layoutError, tvErrorMessage, btnRetry, btnClose);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static DialogSliderValidationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSliderValidationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_slider_validation, parent, false);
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
