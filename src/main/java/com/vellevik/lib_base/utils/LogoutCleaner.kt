package com.vellevik.lib_base.utils

import android.app.Activity
import android.webkit.CookieManager
import android.webkit.WebStorage

/**
 * Clears what the web pages kept of the signed-out account: their cookies and web storage.
 */
object LogoutCleaner {
    fun clear(activity: Activity) {
        runCatching {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            WebStorage.getInstance().deleteAllData()
        }.onFailure { LogUtils.log("LogoutCleaner", "clear failed: ${it.javaClass.simpleName}") }
    }
}
