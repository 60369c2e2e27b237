/*
 * Shows a full-screen dialog that hosts a web page running a slider check for a phone number, then
 * reports the outcome to a caller callback. The companion `show` builds the fragment with the
 * phone in its arguments plus a listener. `onCreateView` then calls `loadChallenge`, which
 * recreates the web view, attaches a client, loads the page and starts a 500 ms poll. Each load
 * gets a session id, and every callback, poll and script result checks that id against the shared
 * `sessions` object, so work left over from an earlier load is dropped. Page signals arrive as
 * navigations that `handleUrl` matches, and failures go through `showFailure`, which swaps the web
 * view for the error layout.
 */
package com.norvovia.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.vellevik.lib_base.R
import com.vellevik.lib_base.utils.URLsUtils
import com.norvovia.databinding.DialogSliderValidationBinding
import com.norvovia.ui.web.utils.GuardedWebView
import com.norvovia.ui.web.utils.WebViewDomainGuard
import views.ViewUtils
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference

/**
 * 滑块安全验证弹窗，内嵌 WebView 加载滑块验证页面完成校验。
 */
class SliderValidationDialog : DialogFragment() {
    companion object {
        const val TAG = "SliderValidationDialog"
        const val ARG_PHONE = "arg_phone"
        /** 默认加载失败文案 */
        const val DEFAULT_ERROR_MESSAGE = "安全验证加载失败，请检查网络后重新加载"

        /**
         * Returns silently on a blank phone or when a dialog with this tag already exists, so
         * repeated taps don't stack dialogs. The callback hears of a failure only when the
         * activity is going away, its state is saved, or `showNow` throws.
         */
        fun show(activity: FragmentActivity, phone: String, listener: DialogCallback? = null) {
            if (phone.isBlank()) return
            val fm = activity.supportFragmentManager
            if (activity.isFinishing || activity.isDestroyed || fm.isStateSaved) {
                listener?.onFailure("页面状态已变化，请重新获取验证码")
                return
            }
            if (fm.findFragmentByTag(TAG) != null) return
            SliderValidationDialog().also {
                it.arguments = Bundle().apply { putString(ARG_PHONE, phone) }
                it.listener = listener
            }.let {
                try {
                    // `showNow` commits synchronously, so the tag lookup above already sees this
                    // instance on the next call.
                    it.showNow(fm, TAG)
                } catch (error: Exception) {
                    listener?.onFailure(DEFAULT_ERROR_MESSAGE)
                }
            }
        }
    }

    interface DialogCallback {
        fun onSuccess()
        fun onFailure(message: String?)
    }

    /**
     * Only `show` sets this field, and it is not saved in the arguments. After the fragment is
     * recreated from saved state it is null, and `onCreateView` then dismisses at once.
     */
    private var listener: DialogCallback? = null
    private var binding: DialogSliderValidationBinding? = null
    private var webView: GuardedWebView? = null
    /**
     * Carries the poll callbacks; `removeCallbacksAndMessages(null)` drops everything pending on
     * this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val sessions = SliderValidationSession()
    private var startTime: Long = 0L
    /**
     * Written by the client's `onPageStarted` and `onPageFinished` for the current session only.
     * While it is false, the poll waits instead of running the script.
     */
    private var pageLoaded: Boolean = false
    /**
     * Read from assets on the first script run after a page finishes, then reused for the rest of
     * this dialog's life; it needs an attached context at that moment.
     */
    private val healthScript: String by lazy {
        requireContext().assets.open("slider_validation/health.js")
            .bufferedReader()
            .use { it.readText() }
    }

    /**
     * The user-close path. Resetting `sessions` first means any late script result or client
     * callback fails its `isCurrent` check and does nothing; the listener gets no callback.
     */
    private fun dismissChallenge() {
        sessions.reset()
        handler.removeCallbacksAndMessages(null)
        webView?.stopLoading()
        dismissAllowingStateLoss()
    }

    /**
     * Back or outside-touch cancel runs the same cleanup but leaves the dismissal to the
     * framework.
     */
    override fun onCancel(dialog: DialogInterface) {
        sessions.reset()
        handler.removeCallbacksAndMessages(null)
        webView?.stopLoading()
        super.onCancel(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.FullScreenDialogThemeTransparent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (listener == null) {
            dismissAllowingStateLoss()
            return null
        }
        // If inflating the layout throws, the caller is told and the dialog closes; errors inside
        // `loadChallenge` are caught there instead.
        return try {
            DialogSliderValidationBinding.inflate(inflater, container, false).also { vb ->
                binding = vb
                vb.btnClose.setOnClickListener { dismissChallenge() }
                vb.btnRetry.setOnClickListener { loadChallenge() }
                loadChallenge()
            }.root
        } catch (error: Exception) {
            listener?.onFailure("安全验证组件暂不可用，请更新系统 WebView 后重试")
            dismissAllowingStateLoss()
            null
        }
    }

    /**
     * The session and handler are cleared before the web view is destroyed, so no queued poll
     * touches a destroyed view. The listener is nulled so late callbacks can't reach the caller.
     */
    override fun onDestroyView() {
        sessions.reset()
        handler.removeCallbacksAndMessages(null)
        releaseWebView()
        binding = null
        listener = null
        super.onDestroyView()
    }

    /**
     * The old clients are swapped out before `destroy`, so the previous session's client can't
     * fire during teardown. The view is detached from its parent so the container can take a fresh
     * one.
     */
    private fun releaseWebView() {
        webView?.let {
            it.domainGuard.reset()
            it.stopLoading()
            it.setWebChromeClient(null)
            it.webViewClient = WebViewClient()
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        webView = null
    }

    private fun getPhone(): String {
        return arguments?.getString(ARG_PHONE) ?: ""
    }

    /**
     * The phone is appended to the query as it stands.
     */
    private fun buildChallengeUrl(): String {
        return "https://live.example/guide_pages/live_pages/slidingBlock/index.html?app=examplelive&phone=${getPhone()}"
    }

    /**
     * The session id is the current `elapsedRealtime`; for example, a retry at 120000 ms makes
     * 120000 current, and callbacks bound to the earlier id are ignored. Each attempt builds a new
     * web view rather than reloading the old one.
     */
    private fun loadChallenge() {
        val vb = binding ?: return
        handler.removeCallbacksAndMessages(null)
        val id = sessions.begin(SystemClock.elapsedRealtime())
        startTime = id
        pageLoaded = false
        ViewUtils.hide(vb.layoutError); ViewUtils.show(vb.layoutLoading)
        try {
            releaseWebView()
            val wv = GuardedWebView(requireContext()).also { webView = it }
            vb.webContainer.addView(wv, ViewGroup.LayoutParams(-1, -1))
            configureWebView(wv, id)
            wv.webViewClient = SliderWebViewClient(this, wv, id)
            wv.webChromeClient = object : WebChromeClient() {
                // Returns true for every message, which consumes console output. Only ERROR-level
                // messages containing "Uncaught" fail the session.
                override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
                    // 只处理 ERROR 级别的未捕获异常
                    if (message != null && message.messageLevel() == ConsoleMessage.MessageLevel.ERROR && message.message().contains("Uncaught", ignoreCase = true)) {
                        showFailure(id, "安全验证页面运行异常，请重新加载")
                    }
                    return true
                }
            }
            wv.loadUrl(buildChallengeUrl())
            schedulePoll(id)
        } catch (error: Exception) {
            showFailure(id, "安全验证组件加载失败，请重新加载或更新系统 WebView")
        }
    }

    // 每 500ms 轮询页面就绪状态，超时则提示失败
    private fun schedulePoll(sessionId: Long) {
        // Stops quietly once a newer load or a reset has replaced this session, which ends the
        // chain of reposts.
        if (!sessions.isCurrent(sessionId)) return
        if (sessions.isTimedOut(sessionId, SystemClock.elapsedRealtime())) {
            showFailure(sessionId, "安全验证加载超时，请检查网络后重新加载")
            return
        }
        val wv = webView ?: return
        if (!pageLoaded) {
            handler.postDelayed({ schedulePoll(sessionId) }, 500)
            return
        }
        // When `recordSecondTime` returns false, no script runs on this tick and the poll retries
        // later. The result callback calls `clearSecondTime` once the script answers.
        if (!sessions.recordSecondTime(sessionId, SystemClock.elapsedRealtime())) {
            handler.postDelayed({ schedulePoll(sessionId) }, 500)
            return
        }
        try {
            wv.evaluateJavascript(healthScript) { result ->
                if (!sessions.isCurrent(sessionId)) return@evaluateJavascript
                sessions.clearSecondTime(sessionId)
                // `evaluateJavascript` returns a JSON value, so a string result arrives quoted.
                // For example, `"ready"` with quotes trims to `ready`, and a null result becomes
                // empty.
                val state = result?.trim('"') ?: ""
                if (state == "failed") {
                    showFailure(sessionId, DEFAULT_ERROR_MESSAGE); return@evaluateJavascript
                }
                sessions.update(sessionId, state, SystemClock.elapsedRealtime())
                // The loading layer stays visible until the page reports `ready`.
                binding?.layoutLoading?.let { progress -> ViewUtils.setVisible(progress, state != "ready") }
            }
        } catch (error: Exception) {
            showFailure(sessionId, "安全验证加载失败，请检查网络后重新加载")
        }
        // Reposts even after a script run, so polling continues until the session ends or fails.
        handler.postDelayed({ schedulePoll(sessionId) }, 500)
    }

    // 滑块 web 端 URL 过滤：部分类型处理，未识别类型保持加载
    private fun handleUrl(sessionId: Long, url: String): Boolean {
        if (!sessions.isCurrent(sessionId)) return true
        when {
            url.contains("app_slidverify.close") -> dismissChallenge()
            url.contains("app_slidverify.success") -> {
                if (sessions.verify(sessionId)) {
                    handler.removeCallbacksAndMessages(null)
                    // The dialog is dismissed before `onSuccess` runs, and only when
                    // `sessions.verify` accepts this session.
                    dismissAllowingStateLoss()
                    listener?.onSuccess()
                }
            }
            url.contains("app_slidverify.failed") -> {
                val msg = URLsUtils.URLRequest(url).get("msg")?.takeIf { it.isNotBlank() } ?: DEFAULT_ERROR_MESSAGE
                showFailure(sessionId, msg)
            }
            else -> return false
        }
        return true
    }

    // 停止加载并展示失败提示
    private fun showFailure(sessionId: Long, message: String) {
        // When `markFailed` returns false, nothing changes, so only an accepted failure updates
        // the UI. Clearing the handler stops the poll; the retry button starts a new session.
        if (!sessions.markFailed(sessionId)) return
        handler.removeCallbacksAndMessages(null)
        val vb = binding ?: return
        webView?.let { it.stopLoading(); ViewUtils.hide(it) }
        ViewUtils.hide(vb.layoutLoading)
        vb.tvErrorMessage.text = message
        ViewUtils.show(vb.layoutError)
    }

    private fun configureWebView(wv: GuardedWebView, sessionId: Long) {
        // The guard's failure callback is bound to this session id, so a block from a replaced
        // view is ignored by `showFailure`.
        wv.domainGuard.configure(TAG, {
            showFailure(sessionId, "安全验证资源访问受限，请稍后重试")
        })
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // Skipping the cache makes every attempt fetch the page fresh.
            cacheMode = WebSettings.LOAD_NO_CACHE
            defaultTextEncodingName = "UTF-8"
            builtInZoomControls = false
            setSupportZoom(false)
            displayZoomControls = false
            loadsImagesAutomatically = true
        }
        wv.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Holds the dialog and view weakly so the client doesn't keep a closed fragment alive. Once
     * the dialog is gone, navigation is consumed (true) rather than loaded.
     */
    class SliderWebViewClient(
        dialog: SliderValidationDialog,
        view: GuardedWebView,
        private val sessionId: Long
    ) : WebViewClient() {
        private val dialogRef = WeakReference(dialog)
        private val viewRef = WeakReference(view)
        private val domainGuard: WebViewDomainGuard?
            get() = viewRef.get()?.domainGuard

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val guard = domainGuard
            // The domain guard is checked first; only URLs it lets through reach `handleUrl`.
            if (guard != null && guard.shouldBlockRequest(request?.url?.toString(), "shouldOverrideUrlLoading", request?.isForMainFrame, request?.hasGesture()))
                return true
            return dialogRef.get()?.handleUrl(sessionId, request?.url?.toString().orEmpty()) ?: true
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val guard = domainGuard
            if (guard != null && guard.shouldBlockRequest(url, "shouldOverrideUrlLoading", null, null))
                return true
            return dialogRef.get()?.handleUrl(sessionId, url.orEmpty()) ?: true
        }

        /**
         * A blocked resource gets an empty text/plain response instead of going to the network.
         */
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            val guard = domainGuard
            if (guard != null && guard.reportBlocked(request?.url?.toString(), "shouldInterceptRequest", request?.isForMainFrame, request?.hasGesture()))
                return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
            return super.shouldInterceptRequest(view, request)
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            val guard = domainGuard
            if (guard != null && guard.reportBlocked(url, "shouldInterceptRequest"))
                return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
            return super.shouldInterceptRequest(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            val guard = domainGuard
            // When the guard blocks at page start, `pageLoaded` keeps its previous value.
            if (guard?.blockOnPageStart(url) == true) return
            dialogRef.get()?.let { if (it.sessions.isCurrent(sessionId)) it.pageLoaded = false }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            dialogRef.get()?.let { if (it.sessions.isCurrent(sessionId)) it.pageLoaded = true }
        }

        /**
         * Only main-frame errors fail the session; errors on sub-resources are ignored.
         */
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            if (request?.isForMainFrame == true) dialogRef.get()?.showFailure(sessionId, "安全验证加载失败，请检查网络后重新加载")
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (request?.isForMainFrame == true) dialogRef.get()?.showFailure(sessionId, "安全验证加载失败，请检查网络后重新加载")
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            dialogRef.get()?.showFailure(sessionId, "安全验证加载失败，请检查网络后重新加载")
        }

        /**
         * Cancelling rejects the certificate and aborts the load; the handler is never told to
         * proceed.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            handler?.cancel()
            dialogRef.get()?.showFailure(sessionId, "安全验证连接失败，请检查系统时间或更换网络后重试")
        }
    }
}
