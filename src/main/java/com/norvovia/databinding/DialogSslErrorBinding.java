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

import com.norvovia.R;

/**
 * Holds the views of dialog_ssl_error: tips, user id, the diagnosis text and the close and export buttons.
 */
public final class DialogSslErrorBinding implements ViewBinding {
    @NonNull
    public final LinearLayout root;

    @NonNull
    public final TextView tvTips;

    @NonNull
    public final TextView tvUid;

    @NonNull
    public final TextView tvErrorMsg;

    @NonNull
    public final TextView tvExportLog;

    @NonNull
    public final TextView tvClose;

    private DialogSslErrorBinding(@NonNull LinearLayout root, @NonNull TextView tvTips, @NonNull TextView tvUid, @NonNull TextView tvErrorMsg, @NonNull TextView tvExportLog, @NonNull TextView tvClose) {
        this.root = root;
        this.tvTips = tvTips;
        this.tvUid = tvUid;
        this.tvErrorMsg = tvErrorMsg;
        this.tvExportLog = tvExportLog;
        this.tvClose = tvClose;
    }

    @NonNull
    public static DialogSslErrorBinding bind(@NonNull View rootView) {
        // Each view is looked up under the root; a missing one throws with its resource name.
        TextView tvTips = ViewBindings.findChildViewById(rootView, R.id.tv_tips);
        if (tvTips == null) throw missing(rootView, R.id.tv_tips);
        TextView tvUid = ViewBindings.findChildViewById(rootView, R.id.tv_uid);
        if (tvUid == null) throw missing(rootView, R.id.tv_uid);
        TextView tvErrorMsg = ViewBindings.findChildViewById(rootView, R.id.tv_error_msg);
        if (tvErrorMsg == null) throw missing(rootView, R.id.tv_error_msg);
        TextView tvExportLog = ViewBindings.findChildViewById(rootView, R.id.tv_export_log);
        if (tvExportLog == null) throw missing(rootView, R.id.tv_export_log);
        TextView tvClose = ViewBindings.findChildViewById(rootView, R.id.tv_close);
        if (tvClose == null) throw missing(rootView, R.id.tv_close);
        return new DialogSslErrorBinding((LinearLayout) rootView, tvTips, tvUid, tvErrorMsg, tvExportLog, tvClose);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static DialogSslErrorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSslErrorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                  boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_ssl_error, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return root;
    }
}
