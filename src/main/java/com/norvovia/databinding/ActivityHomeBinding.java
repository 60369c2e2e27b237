/*
 * Binds the activity_home layout to typed fields. inflate creates the tree and bind resolves four
 * required children. The first child that cannot be found stops the process with a
 * NullPointerException naming its id. The finished object exposes the root FrameLayout twice, once
 * as rootLayout and once as contentFrame, along with the Compose host, the page container, the
 * bottom line and the bottom menu.
 */
package com.norvovia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvovia.R;
import com.norvovia.ui.HomeBottomMenuContainer;
import com.norvovia.ui.HomePageContainer;

public final class ActivityHomeBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootLayout;

    @NonNull
    public final FrameLayout contentFrame;

    @NonNull
    public final ComposeView composeViewMenu;

    @NonNull
    public final HomePageContainer pageContainer;

    @NonNull
    public final View bottomLine;

    @NonNull
    public final HomeBottomMenuContainer bottomMenu;

    public ActivityHomeBinding(@NonNull FrameLayout rootLayout,
                               @NonNull FrameLayout contentFrame,
                               @NonNull ComposeView composeViewMenu,
                               @NonNull HomePageContainer pageContainer,
                               @NonNull View bottomLine,
                               @NonNull HomeBottomMenuContainer bottomMenu) {
        this.rootLayout = rootLayout;
        this.contentFrame = contentFrame;
        this.composeViewMenu = composeViewMenu;
        this.pageContainer = pageContainer;
        this.bottomLine = bottomLine;
        this.bottomMenu = bottomMenu;
    }

    @NonNull
    public static ActivityHomeBinding bind(@NonNull View rootView) {
        // The cast comes before any lookup. A root of the wrong type therefore fails with
        // ClassCastException before any missing-view check runs.
        FrameLayout frameRoot = (FrameLayout) rootView;
        int composeViewId = R.id.composeViewMenu;
        // Lookups are nested in this order: composeViewMenu, container, container_bottom_line,
        // container_bottom_menu. Each lookup runs only if the one before it succeeded. For
        // example, if both container and container_bottom_menu are absent, the error names
        // container, and the bottom menu is never searched for.
        ComposeView composeViewMenu = ViewBindings.findChildViewById(rootView, composeViewId);
        if (composeViewMenu != null) {
            int pageContainerId = R.id.container;
            HomePageContainer pageContainer = ViewBindings.findChildViewById(rootView, pageContainerId);
            if (pageContainer != null) {
                int bottomLineId = R.id.container_bottom_line;
                View bottomLine = ViewBindings.findChildViewById(rootView, bottomLineId);
                if (bottomLine != null) {
                    int bottomMenuId = R.id.container_bottom_menu;
                    HomeBottomMenuContainer bottomMenu = ViewBindings.findChildViewById(rootView, bottomMenuId);
                    if (bottomMenu != null) {
                        // The same frameRoot fills both rootLayout and contentFrame, so both
                        // fields always name a single view.
                        return new ActivityHomeBinding(
                                frameRoot,
                                frameRoot,
                                composeViewMenu,
                                pageContainer,
                                bottomLine,
                                bottomMenu);
                    }
                    // This throw is reached only when the first three children were found and the
                    // bottom menu was not.
                    throw new NullPointerException(
                            "Missing required view with ID: " + rootView.getResources().getResourceName(bottomMenuId));
                }
                throw new NullPointerException(
                        "Missing required view with ID: " + rootView.getResources().getResourceName(bottomLineId));
            }
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(pageContainerId));
        }

        // This throw is reached only when composeViewMenu, the first lookup, returns null.
        throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(composeViewId));
    }

    @NonNull
    public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // The parent is used here only to derive layout params. Attaching is left to addView so
        // that the value passed to bind is always the inflated root. A null parent combined with
        // attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.activity_home, parent, false);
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
