package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

/**
 * Holds the views of dialog_teenager_password. The teen-mode password prompt: title, the password
 * and the two answers.
 */
public final class DialogTeenagerPasswordBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final EditText etPassword;

    @NonNull
    public final TextView tvCancel;

    @NonNull
    public final TextView tvConfirm;

    private DialogTeenagerPasswordBinding(@NonNull LinearLayout rootLayout,
                                          @NonNull TextView tvTitle,
                                          @NonNull EditText etPassword,
                                          @NonNull TextView tvCancel,
                                          @NonNull TextView tvConfirm) {
        this.rootLayout = rootLayout;
        this.tvTitle = tvTitle;
        this.etPassword = etPassword;
        this.tvCancel = tvCancel;
        this.tvConfirm = tvConfirm;
    }

    @NonNull
    public static DialogTeenagerPasswordBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tvTitle);
        if (tvTitle == null) {
            throw missing(rootView, R.id.tvTitle);
        }
        EditText etPassword = ViewBindings.findChildViewById(rootView, R.id.etPassword);
        if (etPassword == null) {
            throw missing(rootView, R.id.etPassword);
        }
        TextView tvCancel = ViewBindings.findChildViewById(rootView, R.id.tvCancel);
        if (tvCancel == null) {
            throw missing(rootView, R.id.tvCancel);
        }
        TextView tvConfirm = ViewBindings.findChildViewById(rootView, R.id.tvConfirm);
        if (tvConfirm == null) {
            throw missing(rootView, R.id.tvConfirm);
        }
        return new DialogTeenagerPasswordBinding((LinearLayout) rootView, tvTitle, etPassword, tvCancel, tvConfirm);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static DialogTeenagerPasswordBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogTeenagerPasswordBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_teenager_password, parent, false);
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
