package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

/**
 * Holds the views of web_error_page: the error text and the open-in-browser button.
 */
public final class WebErrorPageBinding implements ViewBinding {
    @NonNull
    public final LinearLayout root;

    @NonNull
    public final TextView errorMessage;

    @NonNull
    public final Button openInBrowser;

    private WebErrorPageBinding(@NonNull LinearLayout root, @NonNull TextView errorMessage, @NonNull Button openInBrowser) {
        this.root = root;
        this.errorMessage = errorMessage;
        this.openInBrowser = openInBrowser;
    }

    @NonNull
    public static WebErrorPageBinding bind(@NonNull View rootView) {
        // Each view is looked up under the root; a missing one throws with its resource name.
        TextView errorMessage = ViewBindings.findChildViewById(rootView, R.id.error_message);
        if (errorMessage == null) throw missing(rootView, R.id.error_message);
        Button openInBrowser = ViewBindings.findChildViewById(rootView, R.id.open_in_browser);
        if (openInBrowser == null) throw missing(rootView, R.id.open_in_browser);
        return new WebErrorPageBinding((LinearLayout) rootView, errorMessage, openInBrowser);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static WebErrorPageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WebErrorPageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                  boolean attachToParent) {
        View root = inflater.inflate(R.layout.web_error_page, parent, false);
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
