package app.refresh.listener;

import androidx.annotation.NonNull;

/**
 * 加载回调
 *
 */
public interface LoadMoreListener {

    /**
     * 上拉加载
     *
     * @param refreshLayout RefreshLayout 实例
     */
    void onLoadMore(@NonNull sa.f refreshLayout);
}
