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
 * Holds the views of fragment_wx_bind_phone. Phone, verification code and the bind button of the
 * WeChat account phone binding.
 */
public final class FragmentWxBindPhoneBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final EditText etPhone;

    @NonNull
    public final EditText etCode;

    @NonNull
    public final TextView tvGetCode;

    @NonNull
    public final TextView tvBind;

    private FragmentWxBindPhoneBinding(@NonNull LinearLayout rootLayout,
                                       @NonNull ImageView ivBack,
                                       @NonNull EditText etPhone,
                                       @NonNull EditText etCode,
                                       @NonNull TextView tvGetCode,
                                       @NonNull TextView tvBind) {
        this.rootLayout = rootLayout;
        this.ivBack = ivBack;
        this.etPhone = etPhone;
        this.etCode = etCode;
        this.tvGetCode = tvGetCode;
        this.tvBind = tvBind;
    }

    @NonNull
    public static FragmentWxBindPhoneBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.ivBack);
        if (ivBack == null) {
            throw missing(rootView, R.id.ivBack);
        }
        EditText etPhone = ViewBindings.findChildViewById(rootView, R.id.etPhone);
        if (etPhone == null) {
            throw missing(rootView, R.id.etPhone);
        }
        EditText etCode = ViewBindings.findChildViewById(rootView, R.id.etCode);
        if (etCode == null) {
            throw missing(rootView, R.id.etCode);
        }
        TextView tvGetCode = ViewBindings.findChildViewById(rootView, R.id.tvGetCode);
        if (tvGetCode == null) {
            throw missing(rootView, R.id.tvGetCode);
        }
        TextView tvBind = ViewBindings.findChildViewById(rootView, R.id.tvBind);
        if (tvBind == null) {
            throw missing(rootView, R.id.tvBind);
        }
        return new FragmentWxBindPhoneBinding((LinearLayout) rootView, ivBack, etPhone, etCode, tvGetCode, tvBind);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentWxBindPhoneBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentWxBindPhoneBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_wx_bind_phone, parent, false);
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
