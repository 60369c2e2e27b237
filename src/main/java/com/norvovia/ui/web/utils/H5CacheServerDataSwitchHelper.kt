package com.norvovia.ui.web.utils

/**
 * 单个 H5 页面的接口数据缓存开关。
 *
 * @param useCache 是否用已缓存的接口数据响应页面（新会话时为 false，数据可能已过期）
 * @param allowFirstRefresh 是否在后台重新拉取接口数据以更新缓存
 */
class H5CacheServerDataSwitchHelper(
    useCache: Boolean,
    private val allowFirstRefresh: Boolean
) {
    /** 页面基类实现，表示它持有一个缓存开关。 */
    interface CacheSwitchCallbacks

    @Volatile
    private var serveCache = useCache

    fun isServerDataEnabled(): Boolean = serveCache

    fun isServerDataRequired(): Boolean = allowFirstRefresh

    /** 手动刷新时关闭，之后的请求都走网络。 */
    fun setSwitching(enabled: Boolean) {
        serveCache = enabled
    }
}
