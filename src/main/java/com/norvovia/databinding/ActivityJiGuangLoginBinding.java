/*
 * Wraps the activity_ji_guang_login layout in a typed holder. inflate produces the tree. bind then
 * walks eight required ids in a fixed order and builds the object once every one is present. One
 * of them, loadingView, is an included layout, so it is exposed as its own nested binding rather
 * than as a plain View. The root ConstraintLayout fills both rootLayout and contentLayout. Callers
 * wire listeners and text through the public fields and hand getRoot() to the activity.
 */
package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ansen.shape.AnsenTextView;
import com.vellevik.lib_base.databinding.DialogCustomLoadingBinding;
import com.norvovia.R;

public final class ActivityJiGuangLoginBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final CheckBox policyCheckBox;

    @NonNull
    public final ImageView logoImage;

    @NonNull
    public final ConstraintLayout contentLayout;

    /**
     * This field holds a nested binding object, not a View. Its views are reached through that
     * object's own fields.
     */
    @NonNull
    public final DialogCustomLoadingBinding loadingView;

    @NonNull
    public final TextView descText;

    @NonNull
    public final AnsenTextView loginText;

    @NonNull
    public final AnsenTextView otherLoginText;

    @NonNull
    public final TextView phoneText;

    @NonNull
    public final TextView policyText;

    public ActivityJiGuangLoginBinding(@NonNull ConstraintLayout rootLayout,
                                       @NonNull CheckBox policyCheckBox,
                                       @NonNull ImageView logoImage,
                                       @NonNull ConstraintLayout contentLayout,
                                       @NonNull DialogCustomLoadingBinding loadingView,
                                       @NonNull TextView descText,
                                       @NonNull AnsenTextView loginText,
                                       @NonNull AnsenTextView otherLoginText,
                                       @NonNull TextView phoneText,
                                       @NonNull TextView policyText) {
        this.rootLayout = rootLayout;
        this.policyCheckBox = policyCheckBox;
        this.logoImage = logoImage;
        this.contentLayout = contentLayout;
        this.loadingView = loadingView;
        this.descText = descText;
        this.loginText = loginText;
        this.otherLoginText = otherLoginText;
        this.phoneText = phoneText;
        this.policyText = policyText;
    }

    @NonNull
    public static ActivityJiGuangLoginBinding bind(@NonNull View rootView) {
        // The lookup order is cbPolicy, ivLogo, loadingView, tvDesc, tvLogin, tvOtherLogin,
        // tvPhone, tvPolicy. Only the first id missing in that order is reported, because each
        // later lookup is nested inside the success branch of the one before.
        int policyCheckBoxId = R.id.cbPolicy;
        CheckBox policyCheckBox = ViewBindings.findChildViewById(rootView, policyCheckBoxId);
        if (policyCheckBox != null) {
            int logoId = R.id.ivLogo;
            ImageView logo = ViewBindings.findChildViewById(rootView, logoId);
            if (logo != null) {
                // The root is cast after the checkbox and logo are found but before the loading
                // view is searched for. So a missing cbPolicy yields NullPointerException, while a
                // present cbPolicy with a non-ConstraintLayout root yields ClassCastException at
                // this line.
                ConstraintLayout root = (ConstraintLayout) rootView;

                int loadingViewId = R.id.loadingView;
                // The included layout's root is found as a plain View first. Only after it passes
                // the null check is it handed to DialogCustomLoadingBinding.bind to build the
                // nested binding.
                View loadingViewRoot = ViewBindings.findChildViewById(rootView, loadingViewId);
                if (loadingViewRoot != null) {
                    DialogCustomLoadingBinding loadingView = DialogCustomLoadingBinding.bind(loadingViewRoot);

                    int descTextId = R.id.tvDesc;
                    TextView descText = ViewBindings.findChildViewById(rootView, descTextId);
                    if (descText != null) {
                        // tvLogin and tvOtherLogin are looked up as AnsenTextView. A view with one
                        // of these ids but a different class would fail inside the generic
                        // lookup's cast, not at a null check.
                        int loginTextId = R.id.tvLogin;
                        AnsenTextView loginText = ViewBindings.findChildViewById(rootView, loginTextId);
                        if (loginText != null) {
                            int otherLoginTextId = R.id.tvOtherLogin;
                            AnsenTextView otherLoginText = ViewBindings.findChildViewById(rootView, otherLoginTextId);
                            if (otherLoginText != null) {
                                int phoneTextId = R.id.tvPhone;
                                TextView phoneText = ViewBindings.findChildViewById(rootView, phoneTextId);
                                if (phoneText != null) {
                                    int policyTextId = R.id.tvPolicy;
                                    TextView policyText = ViewBindings.findChildViewById(rootView, policyTextId);
                                    if (policyText != null) {
                                        // root is passed for both rootLayout and contentLayout, so
                                        // those two fields are one object. loadingView here is the
                                        // nested binding built above.
                                        return new ActivityJiGuangLoginBinding(
                                                root,
                                                policyCheckBox,
                                                logo,
                                                root,
                                                loadingView,
                                                descText,
                                                loginText,
                                                otherLoginText,
                                                phoneText,
                                                policyText);
                                    }
                                    throw new NullPointerException(
                                            "Missing required view with ID: " + rootView.getResources().getResourceName(policyTextId));
                                }
                                throw new NullPointerException(
                                        "Missing required view with ID: " + rootView.getResources().getResourceName(phoneTextId));
                            }
                            throw new NullPointerException(
                                    "Missing required view with ID: " + rootView.getResources().getResourceName(otherLoginTextId));
                        }
                        throw new NullPointerException(
                                "Missing required view with ID: " + rootView.getResources().getResourceName(loginTextId));
                    }
                    throw new NullPointerException(
                            "Missing required view with ID: " + rootView.getResources().getResourceName(descTextId));
                }

                // This throw runs only when cbPolicy and ivLogo were found but no view has the
                // loadingView id. In that case the nested binding is never created.
                throw new NullPointerException(
                        "Missing required view with ID: " + rootView.getResources().getResourceName(loadingViewId));
            }
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(logoId));
        }

        // This outermost throw covers the case where the very first lookup fails. None of the
        // other seven ids has been searched for at that point.
        throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(policyCheckBoxId));
    }

    @NonNull
    public static ActivityJiGuangLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityJiGuangLoginBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        // parent supplies layout params only. The root is attached afterwards if asked, so bind
        // works on the inflated root and not on the parent. attachToParent true requires a
        // non-null parent.
        View root = inflater.inflate(R.layout.activity_ji_guang_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
