/*
 * Both callbacks default to no-ops, so a listener overrides only the one it needs.
 */
package refresh

/**
 * 页面下拉刷新事件：[onRefresh] 开始刷新，[onRefreshResult] 刷新有结果。
 */
interface RefreshEventListener {
    fun onRefresh() {}

    fun onRefreshResult(event: Any?) {}
}
