package app.refresh.listener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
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
    void onLoadMore(@NonNull RefreshLayout refreshLayout);
}
