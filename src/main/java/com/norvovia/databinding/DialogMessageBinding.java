package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ansen.shape.AnsenTextView;
import com.norvovia.R;

/**
 * Holds the views of dialog_message. Title, message and the cancel and confirm buttons of a
 * message dialog.
 */
public final class DialogMessageBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TextView titleView;

    @NonNull
    public final TextView messageView;

    @NonNull
    public final AnsenTextView cancelButton;

    @NonNull
    public final AnsenTextView confirmButton;

    private DialogMessageBinding(@NonNull LinearLayout rootLayout,
                                 @NonNull TextView titleView,
                                 @NonNull TextView messageView,
                                 @NonNull AnsenTextView cancelButton,
                                 @NonNull AnsenTextView confirmButton) {
        this.rootLayout = rootLayout;
        this.titleView = titleView;
        this.messageView = messageView;
        this.cancelButton = cancelButton;
        this.confirmButton = confirmButton;
    }

    @NonNull
    public static DialogMessageBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        TextView titleView = ViewBindings.findChildViewById(rootView, R.id.titleView);
        if (titleView == null) {
            throw missing(rootView, R.id.titleView);
        }
        TextView messageView = ViewBindings.findChildViewById(rootView, R.id.messageView);
        if (messageView == null) {
            throw missing(rootView, R.id.messageView);
        }
        AnsenTextView cancelButton = ViewBindings.findChildViewById(rootView, R.id.cancelButton);
        if (cancelButton == null) {
            throw missing(rootView, R.id.cancelButton);
        }
        AnsenTextView confirmButton = ViewBindings.findChildViewById(rootView, R.id.confirmButton);
        if (confirmButton == null) {
            throw missing(rootView, R.id.confirmButton);
        }
        return new DialogMessageBinding((LinearLayout) rootView, titleView, messageView, cancelButton, confirmButton);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static DialogMessageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogMessageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_message, parent, false);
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
