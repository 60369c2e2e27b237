package app.refresh.listener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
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
    void onRefresh(@NonNull RefreshLayout refreshLayout);
}
