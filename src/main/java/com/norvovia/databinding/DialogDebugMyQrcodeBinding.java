package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

/**
 * Holds the views of dialog_debug_my_qrcode. The login QR code, with a progress indicator until it
 * is drawn.
 */
public final class DialogDebugMyQrcodeBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final TextView tvTip;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final FrameLayout layoutQrCode;

    @NonNull
    public final ImageView ivQrCode;

    private DialogDebugMyQrcodeBinding(@NonNull LinearLayout rootLayout,
                                       @NonNull TextView tvTip,
                                       @NonNull ProgressBar progress,
                                       @NonNull FrameLayout layoutQrCode,
                                       @NonNull ImageView ivQrCode) {
        this.rootLayout = rootLayout;
        this.tvTip = tvTip;
        this.progress = progress;
        this.layoutQrCode = layoutQrCode;
        this.ivQrCode = ivQrCode;
    }

    @NonNull
    public static DialogDebugMyQrcodeBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        TextView tvTip = ViewBindings.findChildViewById(rootView, R.id.tvTip);
        if (tvTip == null) {
            throw missing(rootView, R.id.tvTip);
        }
        ProgressBar progress = ViewBindings.findChildViewById(rootView, R.id.progress);
        if (progress == null) {
            throw missing(rootView, R.id.progress);
        }
        FrameLayout layoutQrCode = ViewBindings.findChildViewById(rootView, R.id.layoutQrCode);
        if (layoutQrCode == null) {
            throw missing(rootView, R.id.layoutQrCode);
        }
        ImageView ivQrCode = ViewBindings.findChildViewById(rootView, R.id.ivQrCode);
        if (ivQrCode == null) {
            throw missing(rootView, R.id.ivQrCode);
        }
        return new DialogDebugMyQrcodeBinding((LinearLayout) rootView, tvTip, progress, layoutQrCode, ivQrCode);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static DialogDebugMyQrcodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogDebugMyQrcodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_debug_my_qrcode, parent, false);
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
