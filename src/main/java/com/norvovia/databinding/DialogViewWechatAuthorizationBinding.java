package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;
import com.vellevik.lib_base.databinding.DialogCustomLoadingBinding;

/**
 * Holds the views of dialog_view_wechat_authorization. The WeChat authorisation prompt, its two
 * buttons and the loading view shown while the code is exchanged.
 */
public final class DialogViewWechatAuthorizationBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootLayout;

    @NonNull
    public final TextView messageText;

    @NonNull
    public final TextView cancelButton;

    @NonNull
    public final TextView confirmButton;

    @NonNull
    public final DialogCustomLoadingBinding loadingLayout;

    private DialogViewWechatAuthorizationBinding(@NonNull FrameLayout rootLayout,
                                                 @NonNull TextView messageText,
                                                 @NonNull TextView cancelButton,
                                                 @NonNull TextView confirmButton,
                                                 @NonNull DialogCustomLoadingBinding loadingLayout) {
        this.rootLayout = rootLayout;
        this.messageText = messageText;
        this.cancelButton = cancelButton;
        this.confirmButton = confirmButton;
        this.loadingLayout = loadingLayout;
    }

    @NonNull
    public static DialogViewWechatAuthorizationBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        TextView messageText = ViewBindings.findChildViewById(rootView, R.id.messageText);
        if (messageText == null) {
            throw missing(rootView, R.id.messageText);
        }
        TextView cancelButton = ViewBindings.findChildViewById(rootView, R.id.cancelButton);
        if (cancelButton == null) {
            throw missing(rootView, R.id.cancelButton);
        }
        TextView confirmButton = ViewBindings.findChildViewById(rootView, R.id.confirmButton);
        if (confirmButton == null) {
            throw missing(rootView, R.id.confirmButton);
        }
        View loadingLayoutRoot = ViewBindings.findChildViewById(rootView, R.id.loadingLayout);
        if (loadingLayoutRoot == null) {
            throw missing(rootView, R.id.loadingLayout);
        }
        DialogCustomLoadingBinding loadingLayout = DialogCustomLoadingBinding.bind(loadingLayoutRoot);
        return new DialogViewWechatAuthorizationBinding((FrameLayout) rootView, messageText, cancelButton, confirmButton, loadingLayout);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static DialogViewWechatAuthorizationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogViewWechatAuthorizationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_view_wechat_authorization, parent, false);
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
