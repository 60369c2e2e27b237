/*
 * Defines the callback and logging contract shared by both WebViewClient flavours. Each log method
 * prefixes the client's tag and passes the message to webLog, which picks the right base fragment
 * type.
 */
package com.norvovia.ui.web

import androidx.fragment.app.Fragment
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment

/**
 * 持有宿主 Fragment 的 WebViewClient（系统内核与 X5 内核各一个），供 [NewWebViewClient] 取回宿主与日志入口。
 * 日志写入宿主页面的 Web 日志（仅性能日志开启时）。
 */
interface FragmentHost {
    fun getFragment(): Fragment?

    fun getTag(): String

    /** 回调的实际接收者，即本客户端。 */
    fun getDelegate(): FragmentHost = this

    fun onUrlStarted(url: String) {}

    fun onUrlFinished(url: String) {}

    fun onUrlError(url: String) {}

    fun onTitleReceived(title: String) {}

    fun onUrlShown(url: String) {}

    /**
     * Every level uses the same routing; a null host, or a host that is neither base fragment,
     * discards the message.
     */
    fun logDebug(message: String) = webLog(getFragment(), "${getTag()} $message", { logDebug(it) }, { logDebug(it) })

    fun logInfo(message: String) = webLog(getFragment(), "${getTag()} $message", { logInfo(it) }, { logInfo(it) })

    fun logWarn(message: String) = webLog(getFragment(), "${getTag()} $message", { logWarn(it) }, { logWarn(it) })

    /**
     * Events are written at the host's verbose level.
     */
    fun logEvent(message: String) = webLog(getFragment(), "${getTag()} $message", { logVerbose(it) }, { logVerbose(it) })

    fun logError(message: String) = webLog(getFragment(), "${getTag()} $message", { logError(it) }, { logError(it) })
}

/** 按宿主内核把日志交给对应的基类页面。 */
internal inline fun webLog(
    fragment: Fragment?,
    message: String,
    web: BaseWebViewFragment<*, *>.(String) -> Unit,
    tbs: BaseTbsWebViewFragment<*, *>.(String) -> Unit
) {
    // The function is inline with receiver lambdas, so each branch calls the matching base class's
    // own log method. No other fragment types are matched.
    when (fragment) {
        is BaseWebViewFragment<*, *> -> fragment.web(message)
        is BaseTbsWebViewFragment<*, *> -> fragment.tbs(message)
    }
}
