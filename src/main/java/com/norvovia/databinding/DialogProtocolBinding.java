package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ansen.shape.AnsenTextView;
import com.norvovia.R;

/**
 * Holds the views of dialog_protocol. The privacy consent: welcome text, the agreement links, the
 * consent box and the two answers.
 */
public final class DialogProtocolBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TextView tvWelcomeTitle;

    @NonNull
    public final TextView tvWelcomeContent;

    @NonNull
    public final CheckBox cbAgree;

    @NonNull
    public final TextView tvProtocol;

    @NonNull
    public final TextView tvDisagree;

    @NonNull
    public final AnsenTextView tvAgree;

    private DialogProtocolBinding(@NonNull LinearLayout rootLayout,
                                  @NonNull TextView tvWelcomeTitle,
                                  @NonNull TextView tvWelcomeContent,
                                  @NonNull CheckBox cbAgree,
                                  @NonNull TextView tvProtocol,
                                  @NonNull TextView tvDisagree,
                                  @NonNull AnsenTextView tvAgree) {
        this.rootLayout = rootLayout;
        this.tvWelcomeTitle = tvWelcomeTitle;
        this.tvWelcomeContent = tvWelcomeContent;
        this.cbAgree = cbAgree;
        this.tvProtocol = tvProtocol;
        this.tvDisagree = tvDisagree;
        this.tvAgree = tvAgree;
    }

    @NonNull
    public static DialogProtocolBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        TextView tvWelcomeTitle = ViewBindings.findChildViewById(rootView, R.id.tvWelcomeTitle);
        if (tvWelcomeTitle == null) {
            throw missing(rootView, R.id.tvWelcomeTitle);
        }
        TextView tvWelcomeContent = ViewBindings.findChildViewById(rootView, R.id.tvWelcomeContent);
        if (tvWelcomeContent == null) {
            throw missing(rootView, R.id.tvWelcomeContent);
        }
        CheckBox cbAgree = ViewBindings.findChildViewById(rootView, R.id.cbAgree);
        if (cbAgree == null) {
            throw missing(rootView, R.id.cbAgree);
        }
        TextView tvProtocol = ViewBindings.findChildViewById(rootView, R.id.tvProtocol);
        if (tvProtocol == null) {
            throw missing(rootView, R.id.tvProtocol);
        }
        TextView tvDisagree = ViewBindings.findChildViewById(rootView, R.id.tvDisagree);
        if (tvDisagree == null) {
            throw missing(rootView, R.id.tvDisagree);
        }
        AnsenTextView tvAgree = ViewBindings.findChildViewById(rootView, R.id.tvAgree);
        if (tvAgree == null) {
            throw missing(rootView, R.id.tvAgree);
        }
        return new DialogProtocolBinding((LinearLayout) rootView, tvWelcomeTitle, tvWelcomeContent, cbAgree, tvProtocol, tvDisagree, tvAgree);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static DialogProtocolBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogProtocolBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_protocol, parent, false);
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
