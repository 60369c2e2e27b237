/*
 * Exposes a JavaScript bridge method that logs each top-of-page report and forwards the navigation
 * id and flag to the ScrollCheck coordinator.
 */
package com.norvovia.ui.web.utils

import android.webkit.JavascriptInterface
import com.vellevik.lib_base.utils.LogUtils

class ScrollCheckJs(private val coordinator: ScrollCheck) {

    @JavascriptInterface
    fun updateTopState(navigationId: Long, atTop: Boolean) {
        LogUtils.log("ScrollCheckJs ==>", "[hashCode:${hashCode()}][navigationId:$navigationId][atTop:$atTop]")
        coordinator.updateTopState(navigationId, atTop)
    }
}
