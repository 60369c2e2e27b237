/*
 * Wipes all WebView cookies, then deletes everything inside the internal and external cache
 * directories while keeping the directories themselves.
 */
package com.vellevik.lib_base.utils

import android.content.Context
import android.webkit.CookieManager

/**
 * 切换账号前清掉上一个账号留下的数据：网页 Cookie（登录态）与应用缓存目录（含 H5 资源缓存）。
 * 会读写磁盘，在 IO 线程调用。
 */
object AccountCacheUtils {

    fun clearCache(context: Context) {
        // Cookie errors are swallowed, so the cache directories are still cleared.
        runCatching {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }
        listOfNotNull(context.cacheDir, context.externalCacheDir).forEach { dir ->
            dir.listFiles()?.forEach { it.deleteRecursively() }
        }
    }
}
