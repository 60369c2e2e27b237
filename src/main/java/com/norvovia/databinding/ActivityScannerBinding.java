/*
 * Binds the activity_scanner layout: a RelativeLayout root holding a return ImageView, a photo
 * LinearLayout and a ScannerView from the zxing scanner library. inflate creates the tree, and
 * bind resolves the three children in order before building the holder. Any absent child aborts
 * with a NullPointerException naming its id.
 */
package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mylhyl.zxing.scanner.ScannerView;
import com.norvovia.R;

public final class ActivityScannerBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final ImageView returnImage;

    @NonNull
    public final LinearLayout photoLayout;

    @NonNull
    public final ScannerView scannerView;

    public ActivityScannerBinding(@NonNull RelativeLayout rootLayout,
                                  @NonNull ImageView returnImage,
                                  @NonNull LinearLayout photoLayout,
                                  @NonNull ScannerView scannerView) {
        this.rootLayout = rootLayout;
        this.returnImage = returnImage;
        this.photoLayout = photoLayout;
        this.scannerView = scannerView;
    }

    @NonNull
    public static ActivityScannerBinding bind(@NonNull View rootView) {
        // The order is iv_return, ll_photo, scanner_view, and each lookup is nested inside the
        // previous success. For example, with ll_photo absent the error names ll_photo, and
        // scanner_view is never searched for.
        int returnImageId = R.id.iv_return;
        ImageView returnImage = ViewBindings.findChildViewById(rootView, returnImageId);
        if (returnImage != null) {
            int photoLayoutId = R.id.ll_photo;
            LinearLayout photoLayout = ViewBindings.findChildViewById(rootView, photoLayoutId);
            if (photoLayout != null) {
                int scannerViewId = R.id.scanner_view;
                ScannerView scannerView = ViewBindings.findChildViewById(rootView, scannerViewId);
                if (scannerView != null) {
                    // The root is cast only here, after all three children were found. So a
                    // missing child is reported before a wrong root type is. A root that is not a
                    // RelativeLayout throws ClassCastException.
                    return new ActivityScannerBinding((RelativeLayout) rootView, returnImage, photoLayout, scannerView);
                }
                throw new NullPointerException(
                        "Missing required view with ID: " + rootView.getResources().getResourceName(scannerViewId));
            }
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(photoLayoutId));
        }

        // This throw is reached only when iv_return, the first lookup, is absent.
        throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(returnImageId));
    }

    @NonNull
    public static ActivityScannerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityScannerBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // The parent is given only for layout params, and the inflated root is attached
        // separately. This keeps bind's argument the layout root. attachToParent true with a null
        // parent fails at addView.
        View root = inflater.inflate(R.layout.activity_scanner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootLayout;
    }
}
