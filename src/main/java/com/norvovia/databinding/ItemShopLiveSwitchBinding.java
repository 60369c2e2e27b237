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
 * Holds the views of item_shop_live_switch. One recently watched live room: logo, name and id.
 */
public final class ItemShopLiveSwitchBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final ImageView ivLogo;

    @NonNull
    public final TextView tvName;

    @NonNull
    public final TextView tvId;

    private ItemShopLiveSwitchBinding(@NonNull LinearLayout rootLayout,
                                      @NonNull ImageView ivLogo,
                                      @NonNull TextView tvName,
                                      @NonNull TextView tvId) {
        this.rootLayout = rootLayout;
        this.ivLogo = ivLogo;
        this.tvName = tvName;
        this.tvId = tvId;
    }

    @NonNull
    public static ItemShopLiveSwitchBinding bind(@NonNull View rootView) {
        // Each required view is looked up among the root's descendants; a missing one throws
        // NullPointerException naming its id.
        ImageView ivLogo = ViewBindings.findChildViewById(rootView, R.id.ivLogo);
        if (ivLogo == null) {
            throw missing(rootView, R.id.ivLogo);
        }
        TextView tvName = ViewBindings.findChildViewById(rootView, R.id.tvName);
        if (tvName == null) {
            throw missing(rootView, R.id.tvName);
        }
        TextView tvId = ViewBindings.findChildViewById(rootView, R.id.tvId);
        if (tvId == null) {
            throw missing(rootView, R.id.tvId);
        }
        return new ItemShopLiveSwitchBinding((LinearLayout) rootView, ivLogo, tvName, tvId);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }

    @NonNull
    public static ItemShopLiveSwitchBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemShopLiveSwitchBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_shop_live_switch, parent, false);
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
