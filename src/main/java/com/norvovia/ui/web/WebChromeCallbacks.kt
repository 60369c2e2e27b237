/*
 * Defines the shared logging contract for both WebChromeClient flavours. Each call is tagged with
 * logTag() and routed through webLog to the host's base fragment.
 */
package com.norvovia.ui.web

import androidx.fragment.app.Fragment

/**
 * 持有宿主 Fragment 的 WebChromeClient（系统内核与 X5 内核各一个），供 [NewWebChromeClient] 取回宿主与日志入口。
 */
interface WebChromeCallbacks {
    fun hostFragment(): Fragment?

    fun logTag(): String

    /**
     * This is a plain alias of hostFragment().
     */
    fun getHostFragment(): Fragment? = hostFragment()

    /** 回调的实际接收者，即本客户端。 */
    fun getActiveClient(): WebChromeCallbacks? = this

    /**
     * A null or unrecognised host drops the message.
     */
    fun logInfo(message: String) = webLog(hostFragment(), "${logTag()} $message", { logInfo(it) }, { logInfo(it) })

    fun logError(message: String) = webLog(hostFragment(), "${logTag()} $message", { logError(it) }, { logError(it) })

    fun logDebug(message: String) = webLog(hostFragment(), "${logTag()} $message", { logDebug(it) }, { logDebug(it) })

    /**
     * Tips go to the verbose level, and logWarning below maps to logWarn.
     */
    fun logTip(message: String) = webLog(hostFragment(), "${logTag()} $message", { logVerbose(it) }, { logVerbose(it) })

    fun logWarning(message: String) = webLog(hostFragment(), "${logTag()} $message", { logWarn(it) }, { logWarn(it) })
}
