package app.refresh.listener;

import androidx.annotation.NonNull;

/**
 * 下拉刷新回调
 *
 */
public interface RefreshListener {

    /**
     * 下拉刷新
     *
     * @param refreshLayout RefreshLayout 实例
     */
    void onRefresh(@NonNull sa.f refreshLayout);
}
