/*
 * Keeps at most one preconfigured GuardedWebView ready, so a screen can take one without building
 * it. prewarm fills the pool with instances built on the application context. acquire takes a
 * pooled view or builds one on the spot. recycle resets a used view and pools it only if there is
 * room and it was built on the application context; otherwise it destroys the view. The deque has
 * no locking, and prewarmAsync posts the fill to the main looper.
 */
package com.norvovia.ui.web

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.ui.web.utils.GuardedWebView

object WebViewPool {
    private const val POOL_SIZE = 1
    private val pool = ArrayDeque<WebView>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun prewarm(context: Context) {
        try {
            // Zero when the pool is already full, in which case the loop and the log are both
            // skipped.
            val need = POOL_SIZE - pool.size
            for (i in 0 until need) {
                // Building on the application context keeps the pooled view from holding an
                // Activity and lets recycle accept it back later.
                val wv = createWebView(context.applicationContext)
                pool.add(wv)
            }
            if (need>0)
                LogUtils.info("WebViewPool", "WebView 预热完成，当前池大小: ${pool.size}")
        } catch (e: Exception) {
            LogUtils.error("WebViewPool", "预热 WebView 失败: ${e.message}")
        }
    }

    fun acquire(context: Context): WebView {
        pool.removeFirstOrNull()?.let { 
            LogUtils.info("WebViewPool", "从预热池获取 WebView，剩余: ${pool.size}")
            return it 
        }
        LogUtils.warn("WebViewPool", "预热池为空，现场创建 WebView")
        // Built with the caller's context; if that is an Activity, recycle will destroy this view
        // instead of pooling it.
        return createWebView(context)
    }

    fun createWebView(context: Context): WebView {
        val webView = GuardedWebView(context)
        webView.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                defaultTextEncodingName = "UTF-8"
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                textZoom = 100
            }
            loadUrl("about:blank")
        }
        return webView
    }

    fun prewarmAsync(context: Context) {
        // Runs prewarm on the main thread whatever thread calls this, so WebView creation and pool
        // access happen there.
        mainHandler.post { prewarm(context) }
    }

    /**
     * 归还 WebView 到预热池
     *
     * 1. 停止加载，加载 about:blank 并清空历史
     * 2. 从父容器中移除 WebView
     * 3. 池未满且使用应用 Context 则入池，否则销毁
     * 4. 出现异常时尝试销毁，不入池
     */
    fun recycle(webView: WebView) {
        try {
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.clearHistory()

            (webView.parent as? ViewGroup)?.removeView(webView)

            // The identity check is true only for views whose context is the application context
            // itself, as prewarm builds them.
            if (pool.size < POOL_SIZE && webView.context === webView.context.applicationContext) {
                pool.add(webView)
                LogUtils.info("WebViewPool", "WebView 回收到池，当前池大小: ${pool.size}")
            } else {
                // Surplus WebViews beyond POOL_SIZE, and those not on the application context, are destroyed.
                webView.destroy()
            }
        } catch (e: Exception) {
            LogUtils.warn("WebViewPool", "WebView 回收失败(已销毁或不可用): ${e.message}")
            // destroy can itself throw on a view that is already unusable, and that error is
            // ignored.
            try {
                webView.destroy()
            } catch (_: Exception) {
            }
        }
    }
}
