/*
 * Binds the activity_shop_live_switch layout to typed fields. The holder covers an id input, the
 * layout around it, a MaterialHeader, a RecyclerView, a brv PageRefreshLayout, a back image, a
 * switch-room label and an empty-state image. inflate creates the view tree, and bind resolves all
 * eight children through a chain of nested null checks before calling the constructor. The root
 * ConstraintLayout is cast only at construction time. getRoot() returns that root for use as the
 * screen's content.
 */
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drake.brv.PageRefreshLayout;
import com.scwang.smart.refresh.header.MaterialHeader;
import com.norvovia.R;

public final class ActivityShopLiveSwitchBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final EditText liveIdEdit;

    @NonNull
    public final LinearLayout switchLiveIdLayout;

    @NonNull
    public final MaterialHeader materialHeader;

    /**
     * recyclerView and refreshLayout are found separately by id. bind does not check how they are
     * nested in the layout.
     */
    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final PageRefreshLayout refreshLayout;

    @NonNull
    public final ImageView backImage;

    @NonNull
    public final TextView switchRoomText;

    @NonNull
    public final ImageView emptyImage;

    public ActivityShopLiveSwitchBinding(@NonNull ConstraintLayout rootLayout,
                                         @NonNull EditText liveIdEdit,
                                         @NonNull LinearLayout switchLiveIdLayout,
                                         @NonNull MaterialHeader materialHeader,
                                         @NonNull RecyclerView recyclerView,
                                         @NonNull PageRefreshLayout refreshLayout,
                                         @NonNull ImageView backImage,
                                         @NonNull TextView switchRoomText,
                                         @NonNull ImageView emptyImage) {
        this.rootLayout = rootLayout;
        this.liveIdEdit = liveIdEdit;
        this.switchLiveIdLayout = switchLiveIdLayout;
        this.materialHeader = materialHeader;
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
        this.backImage = backImage;
        this.switchRoomText = switchRoomText;
        this.emptyImage = emptyImage;
    }

    @NonNull
    public static ActivityShopLiveSwitchBinding bind(@NonNull View rootView) {
        // The lookup order is etLiveId, llSwitchLiveId, materialHeader, recyclerView,
        // refreshLayout, tvBack, tvSwitchLiveRoom, viewEmpty. Each lookup runs only after the one
        // before it returned non-null. For example, if refreshLayout and viewEmpty are both
        // absent, the exception names refreshLayout, and the last three ids are never searched
        // for.
        int liveIdEditId = R.id.etLiveId;
        EditText liveIdEdit = ViewBindings.findChildViewById(rootView, liveIdEditId);
        if (liveIdEdit != null) {
            int switchLiveIdLayoutId = R.id.llSwitchLiveId;
            LinearLayout switchLiveIdLayout = ViewBindings.findChildViewById(rootView, switchLiveIdLayoutId);
            if (switchLiveIdLayout != null) {
                int materialHeaderId = R.id.materialHeader;
                MaterialHeader materialHeader = ViewBindings.findChildViewById(rootView, materialHeaderId);
                if (materialHeader != null) {
                    int recyclerViewId = R.id.recyclerView;
                    RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, recyclerViewId);
                    if (recyclerView != null) {
                        int refreshLayoutId = R.id.refreshLayout;
                        PageRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, refreshLayoutId);
                        if (refreshLayout != null) {
                            // tvBack is looked up as an ImageView, and the field type follows that
                            // class, not the id.
                            int backImageId = R.id.tvBack;
                            ImageView backImage = ViewBindings.findChildViewById(rootView, backImageId);
                            if (backImage != null) {
                                int switchRoomTextId = R.id.tvSwitchLiveRoom;
                                TextView switchRoomText = ViewBindings.findChildViewById(rootView, switchRoomTextId);
                                if (switchRoomText != null) {
                                    int emptyImageId = R.id.viewEmpty;
                                    ImageView emptyImage = ViewBindings.findChildViewById(rootView, emptyImageId);
                                    if (emptyImage != null) {
                                        // The root is cast only after all eight children are
                                        // found, so every missing-view error comes before a
                                        // possible ClassCastException from a root that is not a
                                        // ConstraintLayout.
                                        return new ActivityShopLiveSwitchBinding(
                                                (ConstraintLayout) rootView,
                                                liveIdEdit,
                                                switchLiveIdLayout,
                                                materialHeader,
                                                recyclerView,
                                                refreshLayout,
                                                backImage,
                                                switchRoomText,
                                                emptyImage);
                                    }
                                    // This throw is reached only when the first seven lookups
                                    // succeeded and viewEmpty did not.
                                    throw new NullPointerException(
                                            "Missing required view with ID: " + rootView.getResources().getResourceName(emptyImageId));
                                }
                                throw new NullPointerException(
                                        "Missing required view with ID: " + rootView.getResources().getResourceName(switchRoomTextId));
                            }
                            throw new NullPointerException(
                                    "Missing required view with ID: " + rootView.getResources().getResourceName(backImageId));
                        }
                        // This throw is reached when etLiveId through recyclerView were found but
                        // refreshLayout was not.
                        throw new NullPointerException(
                                "Missing required view with ID: " + rootView.getResources().getResourceName(refreshLayoutId));
                    }
                    throw new NullPointerException(
                            "Missing required view with ID: " + rootView.getResources().getResourceName(recyclerViewId));
                }
                throw new NullPointerException(
                        "Missing required view with ID: " + rootView.getResources().getResourceName(materialHeaderId));
            }
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(switchLiveIdLayoutId));
        }

        // This throw covers the case where etLiveId, the first lookup, returns null. No other id
        // has been searched for at that point.
        throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(liveIdEditId));
    }

    @NonNull
    public static ActivityShopLiveSwitchBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityShopLiveSwitchBinding inflate(@NonNull LayoutInflater inflater,
                                                        @Nullable ViewGroup parent,
                                                        boolean attachToParent) {
        // parent only supplies layout params for the inflated root. Attaching is done afterwards
        // so bind sees the root, and attachToParent true requires a non-null parent.
        View root = inflater.inflate(R.layout.activity_shop_live_switch, parent, false);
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
