/*
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x's LoadMoreView (a JitPack-only library, not served by the
 * registries here): the load-more footer's layout and the ids of its three states.
 */
package com.chad.library.adapter.base.loadmore;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

public abstract class LoadMoreView {
    @LayoutRes
    public abstract int getLayoutId();

    @IdRes
    public abstract int getLoadingViewId();

    @IdRes
    public abstract int getLoadFailViewId();

    @IdRes
    public abstract int getLoadEndViewId();
}
