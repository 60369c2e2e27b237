/*
 * Declares a single callback that receives the RefreshLayout with its previous and new
 * RefreshState. RestrictTo limits calls to library code, its group and subclasses.
 * MultiPurposeListener inherits this callback.
 */
package app.refresh.listener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.scwang.smart.refresh.layout.constant.RefreshState;

public interface StateChangeListener {

    /**
     * 状态改变
     *
     * @param refreshLayout RefreshLayout 实例
     * @param oldState      改变之前的状态
     * @param newState      改变之后的状态
     */
    @RestrictTo({RestrictTo.Scope.LIBRARY, RestrictTo.Scope.LIBRARY_GROUP, RestrictTo.Scope.SUBCLASSES})
    void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState);
}
