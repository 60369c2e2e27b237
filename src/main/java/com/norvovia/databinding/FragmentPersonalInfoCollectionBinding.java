package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;

/**
 * Holds the views of fragment_personal_info_collection. The page that says which personal
 * information the app holds: the user's phone number.
 */
public final class FragmentPersonalInfoCollectionBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final TextView tvDesc;

    @NonNull
    public final TextView tvPhone;

    private FragmentPersonalInfoCollectionBinding(@NonNull LinearLayout rootLayout,
                                                  @NonNull ImageView ivBack,
                                                  @NonNull TextView tvDesc,
                                                  @NonNull TextView tvPhone) {
        this.rootLayout = rootLayout;
        this.ivBack = ivBack;
        this.tvDesc = tvDesc;
        this.tvPhone = tvPhone;
    }

    @NonNull
    public static FragmentPersonalInfoCollectionBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.ivBack);
        if (ivBack == null) {
            throw missing(rootView, R.id.ivBack);
        }
        TextView tvDesc = ViewBindings.findChildViewById(rootView, R.id.tvDesc);
        if (tvDesc == null) {
            throw missing(rootView, R.id.tvDesc);
        }
        TextView tvPhone = ViewBindings.findChildViewById(rootView, R.id.tvPhone);
        if (tvPhone == null) {
            throw missing(rootView, R.id.tvPhone);
        }
        return new FragmentPersonalInfoCollectionBinding((LinearLayout) rootView, ivBack, tvDesc, tvPhone);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static FragmentPersonalInfoCollectionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPersonalInfoCollectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_personal_info_collection, parent, false);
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
