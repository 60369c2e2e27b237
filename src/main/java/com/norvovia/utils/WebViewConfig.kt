package com.norvovia.utils

import android.content.Context
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.flutter.navigation.FlutterFlavorConfigFactory
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.greenrobot.eventbus.EventBus

/**
 * What the app's web pages share: the order being paid, the app's user-agent mark, the live-page
 * patterns and fallback domain of the basic settings, and the web debug switch.
 */
object WebViewConfig {

    /** The order of the payment an H5 page started last. */
    var orderId: String = ""

    /** The app's mark appended to the WebView user agent. */
    val webUA: String
        get() = FlutterFlavorConfigFactory.create().appUA

    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Switches the home screen to its personal-centre tab. */
    fun goCenter() {
        EventBus.getDefault().post(MessageEvent(MessageEvent.POST_MSG_CHANGE_TAB, "PersonalCenter"))
    }

    /** Whether url matches one of the live (topic) page patterns of the basic settings. */
    fun isTopicPageUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return VzanSPUtils.appBasicSetting.livePageUrlPatterns.orEmpty().any { pattern ->
            runCatching { Regex(pattern).containsMatchIn(url) }.getOrDefault(false)
        }
    }

    /** Whether url is a page of the YeePay cashier. */
    fun isYiBaoPayUrl(url: String?): Boolean =
        url?.toHttpUrlOrNull()?.host?.let { it == "yeepay.com" || it.endsWith(".yeepay.com") } == true

    /**
     * url on the fallback domain of the basic settings (its scheme and host, or host alone), or null
     * when there is none or url is not an http(s) address.
     */
    fun replaceDomainForFallback(url: String?): String? {
        val fallback = VzanSPUtils.appBasicSetting.fallbackDomain?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val source = url?.toHttpUrlOrNull() ?: return null
        val target = (if ("://" in fallback) fallback else "${source.scheme}://$fallback").toHttpUrlOrNull() ?: return null
        return source.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build().toString()
    }

    /** url with its terminal-type parameter tp, when it has one, set to the app's value "app". */
    fun replaceAppTpParam(url: String?): String? {
        val httpUrl = url?.toHttpUrlOrNull() ?: return url
        if (httpUrl.queryParameter("tp") == null) return url
        return httpUrl.newBuilder().setQueryParameter("tp", "app").build().toString()
    }

    /** url with the debug flag while web debugging is on; unchanged otherwise or when it has one. */
    fun getDebugStr(url: String?): String? {
        if (url.isNullOrEmpty() || !VzanSPUtils.isDebugWebRecent || url.contains("debug=")) return url
        return url + (if ("?" in url) "&" else "?") + "debug=1"
    }
}
