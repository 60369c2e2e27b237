package vzan.live.chuan_shan_jia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import vzan.live.chuan_shan_jia.R;

/**
 * Holds the views of fragment_home_short_video that the short-video home tab reads.
 */
public final class FragmentHomeShortVideoBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView ivAggregation;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final ImageView ivBackTop;

    @NonNull
    public final ImageView ivRecommended;

    @NonNull
    public final LinearLayout layoutAggregation;

    @NonNull
    public final LinearLayout layoutRecommended;

    @NonNull
    public final LinearLayout layoutTitle;

    private FragmentHomeShortVideoBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivAggregation, @NonNull ImageView ivBack, @NonNull ImageView ivBackTop, @NonNull ImageView ivRecommended, @NonNull LinearLayout layoutAggregation, @NonNull LinearLayout layoutRecommended, @NonNull LinearLayout layoutTitle) {
        this.rootView = rootView;
        this.ivAggregation = ivAggregation;
        this.ivBack = ivBack;
        this.ivBackTop = ivBackTop;
        this.ivRecommended = ivRecommended;
        this.layoutAggregation = layoutAggregation;
        this.layoutRecommended = layoutRecommended;
        this.layoutTitle = layoutTitle;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentHomeShortVideoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentHomeShortVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_home_short_video, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentHomeShortVideoBinding bind(@NonNull View rootView) {
        int id = 0;
        missingId: {
            id = R.id.ivAggregation;
            ImageView ivAggregation = ViewBindings.findChildViewById(rootView, id);
            if (ivAggregation == null) {
                break missingId;
            }
            id = R.id.ivBack;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }
            id = R.id.ivBackTop;
            ImageView ivBackTop = ViewBindings.findChildViewById(rootView, id);
            if (ivBackTop == null) {
                break missingId;
            }
            id = R.id.ivRecommended;
            ImageView ivRecommended = ViewBindings.findChildViewById(rootView, id);
            if (ivRecommended == null) {
                break missingId;
            }
            id = R.id.layoutAggregation;
            LinearLayout layoutAggregation = ViewBindings.findChildViewById(rootView, id);
            if (layoutAggregation == null) {
                break missingId;
            }
            id = R.id.layoutRecommended;
            LinearLayout layoutRecommended = ViewBindings.findChildViewById(rootView, id);
            if (layoutRecommended == null) {
                break missingId;
            }
            id = R.id.layoutTitle;
            LinearLayout layoutTitle = ViewBindings.findChildViewById(rootView, id);
            if (layoutTitle == null) {
                break missingId;
            }
            return new FragmentHomeShortVideoBinding((ConstraintLayout) rootView, ivAggregation, ivBack, ivBackTop, ivRecommended, layoutAggregation, layoutRecommended, layoutTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
