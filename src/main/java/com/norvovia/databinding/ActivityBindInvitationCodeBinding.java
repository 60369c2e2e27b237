package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

/**
 * Holds the views of activity_bind_invitation_code. The invitation code page: back, the code and
 * the join button.
 */
public final class ActivityBindInvitationCodeBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final EditText etInviteCode;

    @NonNull
    public final TextView tvJoin;

    private ActivityBindInvitationCodeBinding(@NonNull LinearLayout rootLayout,
                                              @NonNull ImageView ivBack,
                                              @NonNull TextView tvTitle,
                                              @NonNull EditText etInviteCode,
                                              @NonNull TextView tvJoin) {
        this.rootLayout = rootLayout;
        this.ivBack = ivBack;
        this.tvTitle = tvTitle;
        this.etInviteCode = etInviteCode;
        this.tvJoin = tvJoin;
    }

    @NonNull
    public static ActivityBindInvitationCodeBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.ivBack);
        if (ivBack == null) {
            throw missing(rootView, R.id.ivBack);
        }
        TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tvTitle);
        if (tvTitle == null) {
            throw missing(rootView, R.id.tvTitle);
        }
        EditText etInviteCode = ViewBindings.findChildViewById(rootView, R.id.etInviteCode);
        if (etInviteCode == null) {
            throw missing(rootView, R.id.etInviteCode);
        }
        TextView tvJoin = ViewBindings.findChildViewById(rootView, R.id.tvJoin);
        if (tvJoin == null) {
            throw missing(rootView, R.id.tvJoin);
        }
        return new ActivityBindInvitationCodeBinding((LinearLayout) rootView, ivBack, tvTitle, etInviteCode, tvJoin);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static ActivityBindInvitationCodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBindInvitationCodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_bind_invitation_code, parent, false);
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
