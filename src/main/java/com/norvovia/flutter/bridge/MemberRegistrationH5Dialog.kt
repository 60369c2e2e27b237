/*
 * Shows a full-screen translucent dialog that hosts a guarded WebView for a member registration
 * page, and reports exactly one result string to the caller. show builds the layered views,
 * watches the host lifecycle and calls startLoad, which syncs cookies, arms a timeout and loads
 * the URL with the common headers. The WebViewClient tracks the main-frame URL, re-arms the
 * timeout and shows the failure card on errors. After each page finishes, it injects a script that
 * posts JSON through JsBridge, and handleH5Message turns those messages into mask, timeout, reload
 * or finish actions. The shared finished flag gates all of this: finish reports once and
 * dismisses, and the dismiss listener tears the WebView down.
 */
package com.norvovia.flutter.bridge

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.flutter.model.FlutterCookieBean
import com.norvovia.ui.web.utils.DomainGuardProvider
import com.norvovia.ui.web.utils.GuardedWebView
import com.norvovia.ui.web.utils.WebViewDomainGuard
import org.json.JSONObject
import java.io.ByteArrayInputStream

/**
 * The constructor is private, so instances are created only through the companion show, which also
 * shows them immediately.
 */
class MemberRegistrationH5Dialog private constructor(
    private val activity: FragmentActivity,
    private val url: String,
    private val cookieBean: FlutterCookieBean?,
    private val commonHeaders: Map<String, String>,
    private val onResult: (String) -> Unit,
) {
    /**
     * Timeout callbacks and bridge messages are all posted here, so every view and state change
     * runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    /**
     * Becomes null after destroyWebView, so later calls through ?. do nothing.
     */
    private var webView: WebView? = null
    private var dimView: View? = null
    private var loadingView: View? = null
    private var failureView: View? = null
    /**
     * Starts as the given url and is replaced by each URL reported in onPageStarted, so retry
     * reloads the last started page and HTTP errors are matched against it.
     */
    private var currentUrl: String = url
    /**
     * Set by finish or destroyWebView and never cleared; once it is true, failure display, retries
     * and H5 messages are ignored and onResult cannot fire again.
     */
    private var finished = false
    /**
     * Shows the failure card if nothing cancels it within LOAD_TIMEOUT_MS of the last
     * restartLoadTimeout call.
     */
    private val loadTimeoutRunnable = Runnable { showFailure() }
    /**
     * Closes the dialog with "close" when the host activity is destroyed while it is showing.
     */
    private val hostLifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) finish("close")
    }

    /**
     * Returns false and builds nothing if the activity is finishing or destroyed; otherwise
     * returns true after showing the dialog. The order of addView sets the stacking: the dim layer
     * is at the bottom, then the WebView, then the spinner, with the failure card on top.
     */
    fun show(): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false
        val container = FrameLayout(activity)
        dimView = View(activity).apply {
            setBackgroundColor(DIM_COLOR)
            visibility = View.GONE
            // The dim layer only becomes visible on a parentMask message, and tapping it then
            // closes the dialog.
            setOnClickListener { finish("close") }
        }
        // Here -1 is MATCH_PARENT; the spinner and the failure card below use -2, which is
        // WRAP_CONTENT.
        container.addView(dimView, FrameLayout.LayoutParams(-1, -1))
        container.addView(createWebView(), FrameLayout.LayoutParams(-1, -1))
        loadingView = ProgressBar(activity).also {
            container.addView(it, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        }
        failureView = createFailureView().also {
            container.addView(it, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        }

        dialog.setContentView(container)
        dialog.window?.apply {
            // The window background is transparent, so any shading comes only from dimView.
            setBackgroundDrawable(ColorDrawable(0))
            setLayout(-1, -1)
        }
        dialog.setCanceledOnTouchOutside(true)
        // Back presses and outside touches cancel the dialog, which reports "close" through finish
        // before the dismissal.
        dialog.setOnCancelListener { finish("close") }
        // Every dismissal path, including the one in finish, ends here, so WebView teardown and
        // observer removal happen in one place.
        dialog.setOnDismissListener { destroyWebView() }
        // Added before loading and removed in destroyWebView, so a host destroyed mid-flow still
        // reports "close".
        activity.lifecycle.addObserver(hostLifecycleObserver)
        // Starts loading before the dialog is shown, so the timeout is already running when the
        // dialog appears.
        startLoad()
        dialog.show()
        return true
    }

    /**
     * Builds a rounded white card, hidden at first, with a message line, a retry action that calls
     * retry and a close action that calls finish("close").
     */
    private fun createFailureView(): View {
        val density = activity.resources.displayMetrics.density
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(density, 20), dp(density, 20), dp(density, 20), dp(density, 20))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(density, 12).toFloat()
            }
            visibility = View.GONE
        }
        root.addView(TextView(activity).apply {
            text = "会员页面加载失败"
            textSize = 15f
            setTextColor(Color.BLACK)
        })
        root.addView(TextView(activity).apply {
            text = "重试"
            textSize = 14f
            setTextColor(Color.parseColor("#1463FF"))
            setPadding(0, dp(density, 16), 0, 0)
            setOnClickListener { retry() }
        })
        root.addView(TextView(activity).apply {
            text = "关闭"
            textSize = 14f
            setTextColor(Color.parseColor("#1463FF"))
            setPadding(0, dp(density, 12), 0, 0)
            setOnClickListener { finish("close") }
        })
        return root
    }

    /**
     * Truncates toward zero; for example, 20 dp at density 2.75 gives 55 px, and 12 dp at density
     * 1.5 gives 18 px.
     */
    private fun dp(density: Float, value: Int) = (value * density).toInt()

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun createWebView(): WebView {
        // GuardedWebView supplies domainGuard, which is why the later casts to DomainGuardProvider
        // find a guard on this view.
        val webView = GuardedWebView(activity)
        // 防护层拦截后停止超时计时并隐藏加载/失败视图
        webView.domainGuard.configure("MemberRegistrationH5Dialog", {
            mainHandler.removeCallbacks(loadTimeoutRunnable)
            loadingView?.visibility = View.GONE
            failureView?.visibility = View.GONE
        })
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        // The script calls window.FlutterMemberRegistration.postMessage, so this name must stay
        // equal to the one inside H5_EVENT_BRIDGE_SCRIPT.
        webView.addJavascriptInterface(JsBridge(), H5_BRIDGE)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // When the guard reports the request as blocked, an empty text/plain body is
                // served in place of the network response.
                if (webView.domainGuard.reportBlocked(
                        request?.url?.toString(),
                        "shouldInterceptRequest",
                        request?.isForMainFrame,
                        request?.hasGesture()
                    )
                ) {
                    return WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        ByteArrayInputStream(ByteArray(0))
                    )
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning true makes the WebView drop the navigation, so the guard's answer
                // decides whether the page may leave.
                return webView.domainGuard.shouldBlockRequest(
                    request?.url?.toString(),
                    "shouldOverrideUrlLoading",
                    request?.isForMainFrame,
                    request?.hasGesture()
                )
            }

            // The legacy overload has no main-frame or gesture information, so null is passed for
            // both.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return webView.domainGuard.shouldBlockRequest(
                    url,
                    "shouldOverrideUrlLoading",
                    null,
                    null
                )
            }

            @Suppress("DEPRECATION")
            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                if (webView.domainGuard.reportBlocked(url, "shouldInterceptRequest")) {
                    return WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        ByteArrayInputStream(ByteArray(0))
                    )
                }
                return super.shouldInterceptRequest(view, url)
            }

            // Runs for each page start, redirects included; it records the URL, re-arms the
            // timeout and shows the spinner unless the guard blocks the page or the dialog has
            // finished.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                if (webView.domainGuard.blockOnPageStart(url)) return
                if (!finished && !url.isNullOrBlank()) {
                    currentUrl = url
                    restartLoadTimeout()
                    loadingView?.visibility = View.VISIBLE
                }
            }

            // Hiding the spinner here does not stop the timeout; only a ready message with enabled
            // true, the guard callback, showFailure or finish cancel it. The script is injected on
            // every finished page and uses a window flag to install itself only once per document.
            override fun onPageFinished(view: WebView?, url: String?) {
                if (webView.domainGuard.hasRules()) return
                if (finished) return
                loadingView?.visibility = View.GONE
                view?.evaluateJavascript(H5_EVENT_BRIDGE_SCRIPT, null)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures show the failure card; errors on subresources are
                // ignored.
                if (request?.isForMainFrame == true) showFailure()
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                response: WebResourceResponse?
            ) {
                val requestUrl = request?.url?.buildUpon()?.clearQuery()?.build()
                val loadedUrl = Uri.parse(currentUrl).buildUpon().clearQuery().build()
                if (request?.isForMainFrame == true &&
                    requestUrl == loadedUrl &&
                    (response?.statusCode ?: 0) >= HTTP_ERROR_THRESHOLD
                ) {
                    showFailure()
                }
            }
        }
        return webView.also { this.webView = it }
    }

    /**
     * Does nothing when the guard's checkNavigation returns true. Otherwise cookies are written
     * before loadUrl so that the first request already carries them.
     */
    private fun startLoad() {
        val domainGuard = getDomainGuard()
        if (domainGuard != null && domainGuard.checkNavigation(currentUrl, "loadUrl")) {
            return
        }
        failureView?.visibility = View.GONE
        loadingView?.visibility = View.VISIBLE
        syncCookies(currentUrl)
        restartLoadTimeout()
        webView?.loadUrl(currentUrl, commonHeaders)
    }

    /**
     * Reloads currentUrl, which may be a redirect target rather than the original url.
     */
    private fun retry() {
        if (finished) return
        startLoad()
    }

    /**
     * Removing before posting keeps at most one pending timeout.
     */
    private fun restartLoadTimeout() {
        mainHandler.removeCallbacks(loadTimeoutRunnable)
        mainHandler.postDelayed(loadTimeoutRunnable, LOAD_TIMEOUT_MS)
    }

    /**
     * Does nothing after finish or while the guard reports rules; otherwise it stops the timeout
     * and swaps the spinner for the failure card.
     */
    private fun showFailure() {
        if (finished) return
        if ((webView as? DomainGuardProvider)?.domainGuard?.hasRules() == true) return
        mainHandler.removeCallbacks(loadTimeoutRunnable)
        loadingView?.visibility = View.GONE
        failureView?.visibility = View.VISIBLE
    }

    /**
     * Malformed JSON is swallowed by runCatching, and unknown types are ignored.
     */
    private fun handleH5Message(message: String) {
        if (finished) return
        // 防护层已拦截时不再处理 H5 上报
        if ((webView as? DomainGuardProvider)?.domainGuard?.hasRules() == true) return
        runCatching {
            val json = JSONObject(message)
            when (json.optString("type")) {
                "ready" -> {
                    // Enabled true means the page reported itself usable, so the pending timeout
                    // is dropped.
                    if (json.optBoolean("enabled")) {
                        mainHandler.removeCallbacks(loadTimeoutRunnable)
                    } else {
                        // 页面尚未就绪时重新计时
                        restartLoadTimeout()
                    }
                }

                "parentMask" -> {
                    // A visible dim layer also makes taps outside the page close the dialog.
                    dimView?.visibility =
                        if (json.optBoolean("enabled")) View.VISIBLE else View.GONE
                }

                "close" -> finish("close")
                "registered" -> finish("registerOk")
                "submitted" -> finish("submitted")
                "refreshAudit" -> {
                    // The reload fires onPageStarted again, which re-arms the timeout and shows
                    // the spinner.
                    failureView?.visibility = View.GONE
                    webView?.reload()
                }
            }
        }
    }

    /**
     * Returns null once the WebView is destroyed or when the view does not provide a guard.
     */
    private fun getDomainGuard(): WebViewDomainGuard? {
        val webView = webView
        return (webView as? DomainGuardProvider)?.domainGuard
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so postMessage only posts
     * the work to the main handler.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun postMessage(message: String) {
            mainHandler.post { handleH5Message(message) }
        }
    }

    /**
     * Only the first call has any effect. Exceptions from onResult are swallowed, so dismissal,
     * and through it teardown, still happens.
     */
    private fun finish(result: String) {
        if (finished) return
        finished = true
        mainHandler.removeCallbacks(loadTimeoutRunnable)
        runCatching { onResult(result) }
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * Setting finished here also turns bridge messages that are still queued, and later retries,
     * into no-ops.
     */
    private fun destroyWebView() {
        finished = true
        activity.lifecycle.removeObserver(hostLifecycleObserver)
        getDomainGuard()?.reset()
        mainHandler.removeCallbacks(loadTimeoutRunnable)
        // Loading is stopped and the bridge removed before destroy; runCatching keeps a teardown
        // error from escaping the dismiss listener.
        webView?.apply {
            runCatching {
                stopLoading()
                removeJavascriptInterface(H5_BRIDGE)
                destroy()
            }
        }
        webView = null
    }

    /**
     * Writes all cookies for targetUrl, then flushes them; any error is only logged, and loading
     * continues.
     */
    private fun syncCookies(targetUrl: String) {
        runCatching {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            val headersByLowerName = commonHeaders.mapKeys { it.key.lowercase() }
            // Takes the first non-blank candidate after the header names are lowercased; for
            // example, a blank cookie value with encryId "abc" yields "abc", and a header named
            // NJYQ_UserId also matches.
            val localUserId = listOf(
                cookieBean?.value,
                cookieBean?.encryId,
                headersByLowerName["njyq_userid"],
                headersByLowerName["njyq-userid"],
                headersByLowerName["buid"],
            ).firstNotNullOfOrNull { it?.takeIf(String::isNotBlank) }.orEmpty()

            addCookie(cookieManager, targetUrl, cookieBean?.key, localUserId)
            addCookie(cookieManager, targetUrl, "njyq_userid", localUserId)
            // A key with the app_ prefix is also written without it, so app_uid adds a uid cookie
            // with the same user id.
            cookieBean?.key?.takeIf { it.startsWith("app_") }?.let {
                addCookie(cookieManager, targetUrl, it.substring(4), localUserId)
            }
            addCookie(cookieManager, targetUrl, "packagename", headersByLowerName["packagename"])
            addCookie(cookieManager, targetUrl, "wxappid", headersByLowerName["wxappid"])
            addCookie(cookieManager, targetUrl, "appname", headersByLowerName["appname"])
            cookieManager.flush()
        }.onFailure {
            LogUtils.i(TAG, "syncCookies error: ${it.message}")
        }
    }

    private fun addCookie(
        cookieManager: CookieManager,
        url: String,
        key: String?,
        value: String?,
    ) {
        // Blank names or values, after trimming, write nothing; path=/ makes the cookie apply to
        // every path of the host.
        val cookieName = key?.trim().orEmpty()
        val cookieValue = value?.trim().orEmpty()
        if (cookieName.isEmpty() || cookieValue.isEmpty()) return
        cookieManager.setCookie(url, "$cookieName=$cookieValue; path=/")
    }

    companion object {
        /**
         * Returns the result of show, which is false when the activity is already finishing or
         * destroyed.
         */
        fun show(
            activity: FragmentActivity,
            url: String,
            cookieBean: FlutterCookieBean?,
            commonHeaders: Map<String, String>,
            onResult: (String) -> Unit,
        ): Boolean {
            return MemberRegistrationH5Dialog(activity, url, cookieBean, commonHeaders, onResult)
                .show()
        }
    }
}

private const val TAG = "MemberRegH5Dialog"
private const val H5_BRIDGE = "FlutterMemberRegistration"
/**
 * ARGB black with alpha 0xB3 (179 of 255, about 70 percent opacity); toInt is needed because the
 * literal does not fit in Int.
 */
private const val DIM_COLOR = 0xB3000000.toInt()

/**
 * Main-frame responses with a status of 400 or higher, for the loaded URL, count as failures.
 */
private const val HTTP_ERROR_THRESHOLD = 400
/**
 * Measured from the last page start or load; the failure card appears if the page has not reported
 * itself ready by then.
 */
private const val LOAD_TIMEOUT_MS = 30_000L

// 注入到 H5 页面的脚本：监听页面可见态、postMessage 与点击事件，并通过 JS 桥回传
private const val H5_EVENT_BRIDGE_SCRIPT = "\n(function () {\n" +
    "  if (window.__flutterMemberRegistrationInstalled) return;\n" +
    "  window.__flutterMemberRegistrationInstalled = true;\n" +
    "\n" +
    "  function send(data) {\n" +
    "    try {\n" +
    "      FlutterMemberRegistration.postMessage(JSON.stringify(data));\n" +
    "    } catch (_) {}\n" +
    "  }\n" +
    "\n" +
    "  var lastReady;\n" +
    "  function isVisible(element) {\n" +
    "    if (!element) return false;\n" +
    "    var style = window.getComputedStyle(element);\n" +
    "    var rect = element.getBoundingClientRect();\n" +
    "    return style.display !== 'none' && style.visibility !== 'hidden' &&\n" +
    "      rect.width > 0 && rect.height > 0;\n" +
    "  }\n" +
    "  function anyVisible(selector) {\n" +
    "    return Array.prototype.some.call(document.querySelectorAll(selector), isVisible);\n" +
    "  }\n" +
    "  function syncReady() {\n" +
    "    var frameRegister = /\\/member\\/frame-register\\/?\$/.test(location.pathname);\n" +
    "    var ready = !frameRegister || (\n" +
    "      anyVisible('.van-popup, .van-dialog, .no-auth-page') &&\n" +
    "      !anyVisible('.van-toast--loading')\n" +
    "    );\n" +
    "    if (ready === lastReady) return;\n" +
    "    lastReady = ready;\n" +
    "    send({ type: 'ready', enabled: ready });\n" +
    "  }\n" +
    "  var lastParentMask;\n" +
    "  function syncParentMask() {\n" +
    "    var overlay = document.querySelector(\n" +
    "      '.member-frame-transparent .van-overlay.member-frame-transparent-overlay'\n" +
    "    );\n" +
    "    var enabled = !!overlay &&\n" +
    "      window.getComputedStyle(overlay).display !== 'none';\n" +
    "    if (enabled === lastParentMask) return;\n" +
    "    lastParentMask = enabled;\n" +
    "    send({ type: 'parentMask', enabled: enabled });\n" +
    "  }\n" +
    "  function syncPage() {\n" +
    "    syncParentMask();\n" +
    "    syncReady();\n" +
    "  }\n" +
    "  var framePending = false;\n" +
    "  function scheduleSync() {\n" +
    "    if (framePending) return;\n" +
    "    framePending = true;\n" +
    "    window.requestAnimationFrame(function () {\n" +
    "      framePending = false;\n" +
    "      syncPage();\n" +
    "    });\n" +
    "  }\n" +
    "  new MutationObserver(scheduleSync).observe(document.documentElement, {\n" +
    "    childList: true, subtree: true, attributes: true,\n" +
    "    attributeFilter: ['class', 'style']\n" +
    "  });\n" +
    "  if (typeof ResizeObserver === 'function') {\n" +
    "    new ResizeObserver(scheduleSync).observe(document.documentElement);\n" +
    "  }\n" +
    "  window.addEventListener('resize', scheduleSync);\n" +
    "  document.addEventListener('transitionend', scheduleSync, true);\n" +
    "  scheduleSync();\n" +
    "\n" +
    "  window.addEventListener('message', function (event) {\n" +
    "    if (event.origin !== location.origin) return;\n" +
    "    var data = event.data;\n" +
    "    if (data === 'close') {\n" +
    "      send({ type: 'close' });\n" +
    "      return;\n" +
    "    }\n" +
    "    // Web \u7aef\u53ea\u6709 registerOk \u8868\u793a\u4f1a\u5458\u5ba1\u6838\u5df2\u7ecf\u901a\u8fc7\uff1bautomation_* \u4ec5\u8868\u793a\n" +
    "    // \u6ce8\u518c\u8d44\u6599\u63d0\u4ea4\u94fe\u8def\u5b8c\u6210\uff0c\u4eba\u5de5\u5ba1\u6838\u573a\u666f\u4e0b\u4ecd\u7136\u4e0d\u662f\u4f1a\u5458\u3002\n" +
    "    if (data === 'registerOk') {\n" +
    "      send({ type: 'registered' });\n" +
    "      return;\n" +
    "    }\n" +
    "    if (data === 'automation_register' ||\n" +
    "        (data && data.type === 'automation_frame_register')) {\n" +
    "      send({ type: 'submitted' });\n" +
    "      return;\n" +
    "    }\n" +
    "    if (data && data.type === 'closeMemberRegister') {\n" +
    "      send({ type: 'close' });\n" +
    "    }\n" +
    "  }, false);\n" +
    "\n" +
    "  document.addEventListener('click', function (event) {\n" +
    "    var target = event.target;\n" +
    "    if (!target || typeof target.closest !== 'function') return;\n" +
    "    var auditRefresh = target.closest('.transparent__popup .submit-btn');\n" +
    "    if (auditRefresh && auditRefresh.textContent.trim() === '\u5237\u65b0\u5ba1\u6838\u8fdb\u5ea6') {\n" +
    "      event.preventDefault();\n" +
    "      event.stopImmediatePropagation();\n" +
    "      send({ type: 'refreshAudit' });\n" +
    "      return;\n" +
    "    }\n" +
    "    var overlay = target.closest('.van-overlay');\n" +
    "    var popup = target.closest('.van-popup');\n" +
    "    if (overlay && !popup) {\n" +
    "      event.preventDefault();\n" +
    "      event.stopPropagation();\n" +
    "      send({ type: 'close' });\n" +
    "    }\n" +
    "  }, true);\n" +
    "})();\n"
