package app.refresh.listener;

/**
 * 下拉刷新和加载接口
 *
 */
public interface RefreshLoadMoreListener extends RefreshListener, LoadMoreListener {
}
