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
 * Holds the views of fragment_privacy_policy: the url line and the web container.
 */
public final class FragmentPrivacyPolicyBinding implements ViewBinding {
    @NonNull
    public final LinearLayout root;

    @NonNull
    public final TextView tvUrl;

    @NonNull
    public final LinearLayout ll;

    private FragmentPrivacyPolicyBinding(@NonNull LinearLayout root, @NonNull TextView tvUrl, @NonNull LinearLayout ll) {
        this.root = root;
        this.tvUrl = tvUrl;
        this.ll = ll;
    }

    @NonNull
    public static FragmentPrivacyPolicyBinding bind(@NonNull View rootView) {
        // Each view is looked up under the root; a missing one throws with its resource name.
        TextView tvUrl = ViewBindings.findChildViewById(rootView, R.id.tv_url);
        if (tvUrl == null) throw missing(rootView, R.id.tv_url);
        LinearLayout ll = ViewBindings.findChildViewById(rootView, R.id.ll);
        if (ll == null) throw missing(rootView, R.id.ll);
        return new FragmentPrivacyPolicyBinding((LinearLayout) rootView, tvUrl, ll);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                  boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_privacy_policy, parent, false);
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
