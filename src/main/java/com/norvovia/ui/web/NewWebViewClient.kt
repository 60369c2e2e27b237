/*
 * Routes WebView client callbacks from either the platform android.webkit WebView or the
 * com.tencent.smtt WebView into one shared set of handlers. The host is held only weakly through
 * clientRef. Each public callback typically logs, checks the view's domain guard, and records
 * navigation and timing events on the hosting BaseWebViewFragment or BaseTbsWebViewFragment. It
 * then forwards to the delegate, and the delegate's type decides which kernel's signatures are
 * used. Raw Any? requests, errors and responses are first turned into RequestInfo, ErrorInfo and
 * HttpResponseInfo. Main-frame connection failures drive a retry-then-fallback-host recovery whose
 * counters live in the fragment's webViewModel.
 */
package com.norvovia.ui.web

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebViewClient
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.flutter.navigation.ShortVideoRoutes
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment
import com.norvovia.ui.web.tbs.FragmentWebViewClient as TbsFragmentWebViewClient
import com.norvovia.ui.web.utils.DomainGuardHolder
import com.norvovia.ui.web.utils.DomainGuardProvider
import com.norvovia.ui.web.utils.H5CacheServerDataSwitchHelper
import com.norvovia.ui.web.utils.H5CacheUtils
import com.norvovia.ui.web.utils.H5ResourceRequest
import com.norvovia.ui.web.utils.WebNavigationTrace
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.MemoryUtils
import com.norvovia.utils.WebViewConfig

import kotlinx.coroutines.launch

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.URI

/**
 * The host is wrapped in a WeakReference, so every fragment, delegate and logging lookup goes
 * through clientRef. Each of them yields null once the reference is cleared or collected, and most
 * callbacks then fall back to a null or false default.
 */
class NewWebViewClient(client: FragmentHost) {
    private val clientRef = WeakReference(client)

    // 页面加载耗时只在首次加载完成时打印一次
    private var perfLogPending = true

    /**
     * shouldInterceptRequest：先经过域名守卫和H5缓存，再交给具体的WebViewClient处理
     */
    fun <T> interceptRequest(view: Any?, request: Any?): T? {
        // The URL is logged before the fragment check, so requests are traced even when the host
        // is gone. For request objects of neither kernel's type, toRequestInfo fills every field
        // with null.
        logEvent("shouldInterceptRequest request = ${toRequestInfo(request).url}")
        // Without a fragment, the guard, perf and cache steps are skipped and the delegate alone
        // decides. The unchecked cast to T lets one method return either kernel's
        // WebResourceResponse class.
        val fragment = getFragment() ?: return interceptWebResource(view, request) as T?
        val requestInfo = toRequestInfo(request)
        // Logs IP information only when perf logging is enabled. The log target is valueSafely for
        // platform fragments and perfLogFile for TBS fragments.
        logWebViewIps(requestInfo.url)
        // The guard is read from the WebView itself, so a view that does not implement
        // DomainGuardProvider is never blocked here.
        val domainGuard = (view as? DomainGuardProvider)?.domainGuard
        // A true result from reportBlocked means the URL is blocked. The request is answered
        // locally with an empty text/plain body instead of reaching the delegate or the cache.
        if (domainGuard?.reportBlocked(
                requestInfo.url,
                "shouldInterceptRequest",
                isMainFrame = requestInfo.isForMainFrame,
                hasGesture = requestInfo.hasGesture
            ) == true
        ) {
            // No status code is passed, so createWebResourceResponse uses the three-argument
            // constructor of whichever kernel isTbsMode selects.
            return createWebResourceResponse("text/plain", "UTF-8", data = ByteArrayInputStream(ByteArray(0))) as T?
        }
        // Prints method and main-frame flag per request only when perf logging is on, since this
        // callback fires for every subresource.
        if (isPerfLogEnabled()) {
            logDebug(
                "shouldInterceptRequest " +
                    "url = ${requestInfo.url} " +
                    "method = ${requestInfo.method} " +
                    "isForMainFrame = ${requestInfo.isForMainFrame}"
            )
        }

        // 只在主页面请求时记录事件
        if (requestInfo.isForMainFrame == true) {
            // Only main-frame requests reach the fragment's timing log, which keeps images and
            // scripts out of it.
            notifyFragmentEvent("shouldInterceptRequest 主页面请求")
        }

        // 开启缓存时优先从H5缓存返回资源
        val uri = requestInfo.uri
        // The cache is consulted only when uri, method, headers, main-frame flag and cache helper
        // are all non-null. A request from an unrecognised type, or a fragment without a helper,
        // falls through to the delegate.
        val method = requestInfo.method
        val headers = requestInfo.requestHeaders
        val isForMainFrame = requestInfo.isForMainFrame
        // getCacheHelper reads cacheSwitchHelper on platform fragments and cacheHelper on TBS
        // fragments, and returns null for any other fragment.
        val cacheHelper = getCacheHelper(fragment)
        if (uri != null &&
            method != null &&
            headers != null &&
            isForMainFrame != null &&
            cacheHelper != null
        ) {
            // H5CacheUtils decides from the normalised request and the fragment's cache switch
            // helper. A null result means no cached entry applies, and the request continues to
            // the delegate.
            val cacheResponse = H5CacheUtils.interceptRequest(
                H5ResourceRequest(
                    uri = uri,
                    method = method,
                    requestHeaders = headers,
                    isForMainFrame = isForMainFrame
                ),
                cacheHelper
            )
            // A cached hit is adapted into the kernel's response class with its status, reason and
            // headers, so the page sees the cached status rather than a default one.
            if (cacheResponse != null) {
                // If building the response throws, the cached stream is closed so it is not left
                // open. Null is then returned directly, which means the delegate is not asked for
                // this request.
                return runCatching {
                    createWebResourceResponse(
                        mimeType = cacheResponse.mimeType,
                        encoding = cacheResponse.encoding,
                        statusCode = cacheResponse.statusCode,
                        reasonPhrase = cacheResponse.reasonPhrase,
                        headers = cacheResponse.responseHeaders,
                        data = cacheResponse.data
                    )
                }.onFailure { error ->
                    runCatching { cacheResponse.data.close() }
                    H5CacheUtils.logError("WebView缓存响应适配失败", error)
                }.getOrNull() as T?
            }
        }
        // Reached when neither the guard nor the cache produced a response.
        return interceptWebResource(view, request) as T?
    }

    /**
     * The URL-only overload has no main-frame or gesture data, so only the guard runs before the
     * delegate. There is no cache lookup on this path.
     */
    fun <T> interceptUrlRequest(view: Any?, url: String?): T? {
        logEvent("shouldInterceptRequest url = $url")
        val domainGuard = (view as? DomainGuardProvider)?.domainGuard
        if (domainGuard?.reportBlocked(url, "shouldInterceptRequest") == true) {
            // Same empty-body block as the request overload.
            return createWebResourceResponse("text/plain", "UTF-8", data = ByteArrayInputStream(ByteArray(0))) as T?
        }
        return interceptUrl(view, url) as T?
    }

    /**
     * Only a TBS delegate handles the bundle variant. With a platform delegate, or none,
     * interceptTbsRequest yields null.
     */
    fun <T> interceptRequestWithBundle(view: Any?, request: Any?, bundle: Any?): T? {
        logEvent("shouldInterceptRequest bundle = $bundle")
        return interceptTbsRequest(view, request, bundle) as T?
    }

    /**
     * Returns false when there is no delegate, so the key event is left to the WebView.
     */
    fun shouldOverrideKeyEvent(view: Any?, event: Any?): Boolean {
        logEvent("shouldOverrideKeyEvent event = $event")
        return handleKeyEvent(view, event)
    }

    /**
     * 页面开始加载
     */
    fun onPageStarted(view: Any?, url: String?, favicon: Bitmap?) {
        // Logged before the view check, so callbacks from replaced WebViews still appear in the
        // debug log.
        logDebug("onPageStarted url = $url")
        // 确保是当前WebView的回调
        if (view !== getCurrentWebView()) {
            // A callback from a WebView other than the fragment's current one stops here, so stale
            // views cannot stamp timings or change the page host.
            return
        }
        // Runs before the domain guard check, so the fragment's listener hears page_started even
        // for pages the guard then blocks. Exceptions thrown by the listener are swallowed.
        invokeFragmentCallback("page_started")
        val domainGuard = (view as? DomainGuardProvider)?.domainGuard
        // When blockOnPageStart returns true, none of the following runs: no started event, timing
        // stamp, host update, delegate dispatch or network log injection.
        if (domainGuard?.blockOnPageStart(url) == true) {
            return
        }
        // This event always records hasGesture as true, whatever the actual navigation was.
        reportWebEvent("webview.page.started", url, hasGesture = true)
        // Stamps a wall-clock start time on the fragment (webInitTime or webStartTime). This is
        // separate from the elapsed-realtime start that getPageStartTime reads.
        notifyFragmentPageStarted()

        if (isPerfLogEnabled()) {
            // getPageInfo is given the URL as a fallback. Without a recognised fragment it returns
            // an empty map, so pageId and pageSequence print as null.
            val pageInfo = getPageInfo(url)
            logDebug(
                "onPageStarted " +
                    "pageId = ${pageInfo["pageId"]} " +
                    "pageSequence = ${pageInfo["pageSequence"]} " +
                    "fromUrl = ${(pageInfo["previousUrl"] as? String)?.take(2048)} " +
                    "url = ${url?.take(4096)}"
            )
            // 记录网页跳转时间点
            reportPerfEvent(url, "${getFragmentName()} onPageStarted", "${pageInfo["pageId"]}:${pageInfo["pageSequence"]}")
        }
        // 记录页面开始事件
        notifyFragmentEvent("onPageStarted $url")
        // Trace line under a fixed tag, written whether or not perf logging is on.
        LogUtils.trace("SonicFragment", "[onPageStarted] url=$url")

        // 设置 fragment URL
        if (getFragment() is BaseTbsWebViewFragment<*, *>) {
            // Only TBS fragments track historyUrl. setFragmentUrl replaces it only while a clear
            // is pending, so a pending history clear follows redirects to the newest URL.
            setFragmentUrl(url)
        }
        // 检查订单状态
        notifyOrderCheck(url, url != null && url.contains("live/m/order/checkorder"))
        // URI(url).host is null for URLs without an authority; setPageHost then ignores it. A URL
        // that URI cannot parse falls into the catch, and the whole URL string is stored as the
        // host.
        if (url != null) {
            try {
                setPageHost(URI(url).host)
            } catch (e: Exception) {
                setPageHost(url)
            }
        }
        // Order matters: the delegate sees the start first, then network logging is injected into
        // the view, then the fragment's own started hook runs with the same arguments.
        dispatchPageStarted(view, url, favicon)
        attachWebView(view)
        notifyPageStartedFragment(view, url, favicon)

        // Permanent log line, written in addition to the debug and trace lines above.
        LogUtils.log(getLogTag(), "WebViewClient.onPageStarted url = $url")
    }

    /**
     * Every commit is forwarded to the delegate, even from non-current views.
     */
    fun onPageCommitVisible(view: Any?, url: String?) {
        logDebug("onPageCommitVisible url = $url")
        dispatchPageCommitVisible(view, url)
        // The fragment's visible hook fires only when the callback comes from the current view and
        // its URL still equals view.url. A commit for a URL the view has already moved past does
        // not trigger it.
        if (view === getCurrentWebView() && url == getWebViewUrl(view)) {
            onPageVisible()
        }
        // Recorded for any view, after the delegate dispatch.
        notifyFragmentEvent("onPageCommitVisible")
    }

    /**
     * Logged for every view before any filtering.
     */
    fun onPageFinished(view: Any?, url: String?) {
        logDebug("onPageFinished url = $url")
        // Everything below is skipped when the view is not current or when isDomainBlocked is
        // true. isDomainBlocked is true whenever the current view's guard reports any rules.
        if (view === getCurrentWebView() && !isDomainBlocked()) {
            // matchesCurrentUrl records whether the finished URL equals view.url at this moment.
            // For example, it is false when a redirect has already moved the view on.
            reportWebEvent(
                "webview.page.finished",
                url,
                mapOf(
                    "result" to "callback_received",
                    "matchesCurrentUrl" to (url != null && url == getWebViewUrl(view))
                )
            )
            notifyFragmentEvent("onPageFinished $url")
            // Runs before the delegate and fragment see the finish, so any pending history clear
            // is already done when they run.
            clearHistoryIfRequired(view, url)
            // Clears the switching flag that handleDnsRecovery sets before a retry or fallback
            // load, marking recovery as finished.
            setDnsRecoveryFlag(false)
            LogUtils.trace("SonicFragment", "[onPageFinished] url=$url")
            // Delegate first, then the fragment's own finished hook.
            dispatchPageFinished(view, url)
            notifyPageFinishedFragment(view, url)
            // Same current-view and matching-URL rule as onPageCommitVisible. The visible hook can
            // therefore run from both callbacks for one page.
            if (view === getCurrentWebView() && url == getWebViewUrl(view)) {
                onPageVisible()
            }
            // Both return scripts are evaluated after every finished page with a null result
            // callback, so any result is discarded.
            evaluateJavascript(view, FlutterHomeReturnScript.INSTANCE.getScript())
            evaluateJavascript(view, FlutterOrderAddressReturnScript.INSTANCE.getScript())
            // Injected again after finish, as well as at page start, for the same view.
            attachWebView(view)
            if (isPerfLogEnabled()) {
                // reportPageLoadTime logs to the fragment's perf interface on every finish. The
                // Perf===> line below is written only once per client because perfLogPending is
                // never set back to true.
                reportPageLoadTime()
                if (perfLogPending) {
                    // Example: a start stamp of 1000 ms of elapsed realtime and a finish at 3500
                    // ms give 2500 ms. Without a recognised fragment, getPageStartTime returns the
                    // current time, so the result is about 0.
                    LogUtils.log(
                        "Perf===>",
                        "onPageFinished 界面从打开到加载完成耗时 " +
                            "${SystemClock.elapsedRealtime() - getPageStartTime()} ms"
                    )
                    perfLogPending = false
                }
            }
        }
    }

    /**
     * 主页面请求先经过域名守卫、Flutter路由、原生个人中心、话题页和外部跳转处理，
     * 都未处理时交给具体的WebViewClient
     */
    fun shouldOverrideUrlLoadingRequest(view: Any?, request: Any?): Boolean {
        // Both kernels' request types are normalised once, and the fields are copied into locals
        // for the log below.
        val requestInfo = toRequestInfo(request)
        val url = requestInfo.url
        val method = requestInfo.method
        val isForMainFrame = requestInfo.isForMainFrame
        val hasGesture = requestInfo.hasGesture
        val isRedirect = requestInfo.isRedirect

        logDebug(
            "shouldOverrideUrlLoading " +
                "url = $url " +
                "method = $method " +
                "isForMainFrame = $isForMainFrame " +
                "hasGesture = $hasGesture " +
                "isRedirect = $isRedirect"
        )
        (view as? DomainGuardProvider)?.domainGuard?.let { domainGuard ->
            if (domainGuard.shouldBlockRequest(
                    requestInfo.url,
                    "shouldOverrideUrlLoading",
                    isMainFrame = requestInfo.isForMainFrame,
                    hasGesture = requestInfo.hasGesture
                )
            ) {
                // A guard block is reported with handler domain_guard before returning true.
                // Returning true cancels the navigation in both kernels.
                reportNavigationRequest(
                    requestInfo.url,
                    result = true,
                    handler = "domain_guard",
                    request = requestInfo
                )
                return true
            }
        }
        // A null URL becomes the string "null" here. The checks below then run against that string
        // instead of failing.
        val urlString = requestInfo.url.toString()
        // Flutter routes are tried only for main-frame requests. A subframe or an unknown frame
        // flag always skips to the next check.
        if (requestInfo.isForMainFrame == true && openFlutterRoute(urlString)) {
            return reportAndReturn(
                urlString,
                result = true,
                handler = "flutter_route",
                request = requestInfo
            )
        }

        // 检测到即将访问/mine/index且需要原生跳转，则拦截此次加载，走原生跳转
        if (LiveRoomsSwitchUtils.isNativeMine() && urlString.contains("/mine/index")) {
            // Only when LiveRoomsSwitchUtils says the native mine page is enabled. Then any URL
            // containing /mine/index is replaced by the native screen and the web load is
            // cancelled.
            LogUtils.log(getLogTag(), "shouldOverrideUrlLoading 拦截个人中心跳转: $urlString")
            WebViewConfig.goCenter()
            return reportAndReturn(urlString, result = true, handler = "native_mine", request = requestInfo)
        }
        // For topic pages, the fragment's own shouldOverrideUrl decides. If it returns false,
        // checking continues instead of returning.
        if (WebViewConfig.isTopicPageUrl(urlString) && isTopicRequestHandled(view, request)) {
            return reportAndReturn(urlString, result = true, handler = "topic_handler", request = requestInfo)
        }
        if (isTbsMode() && handleExternalUrl(view, requestInfo.url)) {
            return reportAndReturn(urlString, result = true, handler = "external_handler", request = requestInfo)
        }
        // Result from the delegate. Without a matching delegate, or with a non-WebView view in
        // native mode, it is false, which lets the WebView load the URL.
        val result = shouldInterceptResourceRequest(view, request)
        return reportAndReturn(urlString, result = result, handler = "delegate", request = requestInfo)
    }

    /**
     * The legacy string overload has no request data. The guard gets null frame and gesture flags,
     * and reports carry callback legacy.
     */
    fun shouldOverrideUrlLoadingString(view: Any?, url: String?): Boolean {
        (view as? DomainGuardProvider)?.domainGuard?.let { domainGuard ->
            if (domainGuard.shouldBlockRequest(url, "shouldOverrideUrlLoading", null, null)) {
                reportNavigationRequest(url, result = true, handler = "domain_guard", request = null)
                return true
            }
        }
        // Unlike the request overload, the Flutter route is tried for any URL, because frame
        // information is not available here.
        val openFlutterBusinessPage = openFlutterRoute(url)
        logDebug(
            "shouldOverrideUrlLoading " +
                "url = $url " +
                "openFlutterBusinessPage = $openFlutterBusinessPage"
        )
        if (openFlutterBusinessPage) {
            return reportAndReturn(url, result = true, handler = "flutter_route", request = null)
        }
        // In TBS mode, topic URLs return false at once so the WebView loads them itself. This
        // bypasses both the fragment's topic handling and the delegate.
        if (isTbsMode()) {
            if (url != null && WebViewConfig.isTopicPageUrl(url)) {
                return reportAndReturn(url, result = false, handler = "topic_continue", request = null)
            }
            // handleUrlOverride also covers the native mine redirect, which this overload does not
            // check elsewhere.
            if (handleUrlOverride(view, url)) {
                return reportAndReturn(url, result = true, handler = "external_handler", request = null)
            }
        }
        val result = shouldOverrideUrl(view, url)
        return reportAndReturn(url, result = result, handler = "delegate", request = null)
    }

    /**
     * The response is normalised first. An unrecognised object gives status 0 with null reason and
     * headers.
     */
    fun onReceivedHttpError(view: Any?, request: Any?, errorResponse: Any?) {
        val requestInfo = toRequestInfo(request)
        val responseInfo = toHttpResponseInfo(errorResponse)
        // The Location header is looked up case-insensitively, so redirect targets show up in
        // error logs.
        logInfo(
            "onReceivedHttpError " +
                "url = ${requestInfo.url} " +
                "statusCode = ${responseInfo.statusCode} " +
                "isForMainFrame = ${requestInfo.isForMainFrame} " +
                "reason = ${responseInfo.reasonPhrase} " +
                "Location = ${getLocationHeader(responseInfo)}"
        )
        // Errors from non-current views are only logged. The same happens while isDomainBlocked is
        // true, so no delegate dispatch and no error page.
        if (view !== getCurrentWebView() || isDomainBlocked()) return
        // The delegate is told about every HTTP error from the current view, including
        // subresources.
        dispatchHttpError(view, request, errorResponse)
        // 只有主页面请求的错误才上报
        if (requestInfo.isForMainFrame == true) {
            // 停止当前加载
            stopWebViewLoading()
            // Only main-frame errors stop loading and emit an error-level navigation event.
            reportWebEvent(
                "webview.http.error",
                requestInfo.url,
                mapOf(
                    "statusCode" to responseInfo.statusCode,
                    "isForMainFrame" to true,
                    "result" to "failed"
                ),
                level = "error"
            )
        }
        // 根据状态码显示不同的错误信息
        val errorMsg = when (responseInfo.statusCode) {
            // Example: status 404 maps to the not-found message. Codes not listed, including 0
            // from an unrecognised response, get the generic HTTP error text.
            404 -> "访问的页面不存在"
            403 -> "您没有权限访问该页面"
            500 -> "服务器内部错误"
            502 -> "网关响应无效"
            503 -> "服务器暂时无法处理请求"
            else -> "HTTP错误"
        }

        // Called for subresource errors as well. The fragment's error page receives the raw status
        // code and the request URL.
        notifyLoadError(responseInfo.statusCode, errorMsg, requestInfo.url)
    }

    /**
     * Mirrors onReceivedHttpError, but works with a network error code instead of an HTTP status.
     */
    fun onReceivedResourceError(view: Any?, request: Any?, error: Any?) {
        val requestInfo = toRequestInfo(request)
        val errorInfo = toErrorInfo(error)
        // Logged for every view before the current-view and guard filter.
        logInfo("onReceivedError url = ${requestInfo.url} errorCode = ${errorInfo.errorCode} description = ${errorInfo.description}")
        if (view !== getCurrentWebView() || isDomainBlocked()) return
        // Dispatched only for the current view while isDomainBlocked is false.
        dispatchResourceError(view, request, error)
        if (requestInfo.isForMainFrame == true) {
            // 停止当前加载
            stopWebViewLoading()
            reportWebEvent(
                "webview.load.error",
                requestInfo.url,
                mapOf(
                    "errorCode" to errorInfo.errorCode,
                    "isForMainFrame" to true,
                    "result" to "failed"
                ),
                level = "error"
            )
        }

        // Connect, host-lookup, timeout and SSL-handshake failures go through handleLoadError. For
        // a main frame that starts retry and fallback. Redirect loops, unsupported schemes and all
        // other codes go straight to the error page.
        when (errorInfo.errorCode) {
            // 无法连接到服务器
            android.webkit.WebViewClient.ERROR_CONNECT -> {
                // Each message passed to handleLoadError must match a key in errorCodeFor.
                // Otherwise subresource errors are shown with code -1.
                handleLoadError(requestInfo, errorInfo.description, "无法连接到服务器")
            }

            // DNS解析失败
            android.webkit.WebViewClient.ERROR_HOST_LOOKUP -> {
                handleLoadError(requestInfo, errorInfo.description, "无法解析域名，请检查网络连接")
            }

            // 连接超时
            android.webkit.WebViewClient.ERROR_TIMEOUT -> {
                handleLoadError(requestInfo, errorInfo.description, "连接服务器超时")
            }

            // 重定向循环
            android.webkit.WebViewClient.ERROR_REDIRECT_LOOP -> {
                // Not retried, because reloading the same URL would loop again.
                notifyLoadError(errorInfo.errorCode, "页面重定向循环", requestInfo.url)
            }

            // SSL握手失败
            android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> {
                handleLoadError(requestInfo, errorInfo.description, "SSL连接建立失败")
            }

            // 不支持的URL协议
            android.webkit.WebViewClient.ERROR_UNSUPPORTED_SCHEME -> {
                // Not retried; the scheme itself cannot be loaded.
                notifyLoadError(errorInfo.errorCode, "不支持的URL协议", requestInfo.url)
            }

            else -> {
                // Uses the kernel's own description. An unrecognised error object gives code -1
                // with the unknown-error text.
                notifyLoadError(errorInfo.errorCode, errorInfo.description, requestInfo.url)
            }
        }
    }

    /**
     * The lint suppression covers the custom SSL handling below, which never calls proceed.
     */
    @SuppressLint("WebViewClientOnReceivedSslError")
    fun onReceivedSslError(view: Any?, handler: Any?, error: Any?) {
        // The view's current URL can differ from the URL in the certificate error, so both are
        // logged.
        val urlLoadInfo = getWebViewUrl(view)
        val sslErrorUrl = getSslErrorUrl(error)
        val errorCode = getSslPrimaryError(error)
        logInfo(
            "onReceivedSslError webview.url = $urlLoadInfo " +
                "SslError.url = $sslErrorUrl " +
                "primaryError = $errorCode"
        )
        // The cancel is posted to the fragment's view lifecycle scope. It runs only while a
        // fragment with a view lifecycle owner exists, and only after this callback returns.
        val fragment = getFragment()
        if (fragment != null) {
            fragment.viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch {
                // 证书校验失败时取消加载
                LogUtils.i(getLogTag(), "onReceivedSslError cancel url = $sslErrorUrl primaryError = $errorCode")
                // The handler is always cancelled on this path. Proceeding is possible only
                // through proceedSslError.
                cancelSslHandler(handler)
            }
        }
    }

    /**
     * The legacy error overload only logs and forwards. It shows no error page and starts no
     * recovery.
     */
    fun onReceivedError(view: Any?, errorCode: Int, description: String?, failingUrl: String?) {
        logEvent("onReceivedError errorCode = $errorCode description = $description url = $failingUrl")
        dispatchReceivedError(view, errorCode, description, failingUrl)
    }

    /**
     * Forwarded to the delegate; this class adds only a log line.
     */
    fun onReceivedLoginRequest(view: Any?, realm: String?, account: String?, args: String?) {
        logEvent("onReceivedLoginRequest realm = $realm account = $account")
        dispatchLoginRequest(view, realm, account, args)
    }

    /**
     * Scale changes are only logged and forwarded; no state here depends on the zoom level.
     */
    fun onScaleChanged(view: Any?, oldScale: Float, newScale: Float) {
        logEvent("onScaleChanged oldScale = $oldScale newScale = $newScale")
        dispatchScaleChanged(view, oldScale, newScale)
    }

    /**
     * Key events the WebView did not consume go to the delegate.
     */
    fun onUnhandledKeyEvent(view: Any?, event: Any?) {
        logEvent("onUnhandledKeyEvent event = $event")
        dispatchUnhandledKeyEvent(view, event)
    }

    /**
     * The reload flag is passed through unchanged. Neither kernel's history is touched here.
     */
    fun doUpdateVisitedHistory(view: Any?, url: String?, isReload: Boolean) {
        logEvent("doUpdateVisitedHistory url = $url isReload = $isReload")
        updateVisitedHistory(view, url, isReload)
    }

    /**
     * The delegate alone answers client certificate requests.
     */
    fun onReceivedClientCertRequest(view: Any?, request: Any?) {
        logEvent("onReceivedClientCertRequest")
        dispatchClientCertRequest(view, request)
    }

    fun onReceivedHttpAuthRequest(
        view: Any?,
        handler: Any?,
        host: String?,
        realm: String?
    ) {
        // The host and realm are logged. The handler object is not inspected before it is
        // forwarded.
        logEvent("onReceivedHttpAuthRequest host = $host realm = $realm")
        dispatchHttpAuthRequest(view, handler, host, realm)
    }

    /**
     * web渲染进程停止：记录内存信息并上传日志，界面可见时重新加载页面
     */
    fun onRenderProcessGone(
        view: Any?,
        renderer: Any?
    ): Boolean {
        // 记录渲染进程崩溃日志
        val didCrash = getDidCrash(renderer)
        // didCrash is null when the detail object belongs to neither kernel.
        logDebug("onRenderProcessGone didCrash = $didCrash")
        // Without a fragment, the callback still reports the loss as handled but does nothing
        // else.
        val fragment = getFragment() ?: return true
        // The view model state is reset before the memory diagnostics are collected.
        resetPageState()
        // 获取内存信息
        var memInfo = ""
        var webViewInfo = ""
        try {
            // requireContext throws when the fragment is detached. The outer catch then logs the
            // failure and leaves both info strings empty.
            memInfo = MemoryUtils.getAppMemoryInfo(fragment.requireContext())
            val webViewPackageInfo = try {
                // The platform WebView package is used even in TBS mode. A null or thrown result
                // becomes a descriptive string instead of failing.
                val packageInfo = WebView.getCurrentWebViewPackage()
                if (packageInfo != null) {
                    "WebView 版本：${packageInfo.versionName}, 包名：${packageInfo.packageName}"
                } else {
                    "无法获取 WebView 信息"
                }
            } catch (e: Exception) {
                "获取 WebView 信息失败：${e.message}"
            }
            webViewInfo = MemoryUtils.getWebViewMemoryUsage(webViewPackageInfo)
            LogUtils.i("MemoryInfo", "$memInfo\n$webViewInfo")
        } catch (e: Exception) {
            LogUtils.i("MemoryInfo", "获取内存信息失败：${e.message}")
        }
        // 上传错误日志
        val errCode = getUploadErrorCode()
        // A null didCrash falls into the memory-pressure text, the same as an explicit false.
        val crashInfo = if (didCrash == true) "崩溃了" else "系统因内存不足终止了渲染进程"
        // Newlines in the memory info become | so the whole report fits in one query-style detail
        // string. The error code depends on isTbsMode.
        LogUploadInfoUtils.uploadInfo(
            errCode,
            "0",
            0L,
            "&event=onRenderProcessGone&detail=$crashInfo&memory_info=${memInfo.replace("\n", "|")}&webViewMemory=$webViewInfo"
        )
        // 返回 true 表示已处理此错误，避免应用崩溃
        val activity = fragment.activity
        // A reload is attempted only while the fragment is attached and its activity is neither
        // finishing nor destroyed.
        if (fragment.isAdded &&
            activity != null &&
            !activity.isFinishing &&
            !activity.isDestroyed
        ) {
            try {
                // Launched on the fragment's lifecycle scope, so the reload and tap happen after
                // this callback returns and are cancelled if the lifecycle ends first.
                fragment.lifecycleScope.launch {
                    // 渲染进程被回收后重新加载页面
                    LogUtils.i(getLogTag(), "onRenderProcessGone reload url = ${getCurrentUrl()}")
                    // The page is reloaded first, then a synthetic tap is sent to the centre of
                    // the view.
                    reloadCurrentPage()
                    simulateTap()
                }
            } catch (e: Exception) {
                LogUtils.i(getLogTag(), "onRenderProcessGone 处理异常: ${e.message}")
            }
        } else {
            // Nothing is reloaded here when the activity is not usable.
            LogUtils.i(getLogTag(), "onRenderProcessGone: Activity不在前台，将在onResume时自动恢复")
        }
        // Returns true on every path, which tells the WebView the app has handled the renderer
        // loss.
        return true
    }

    fun onSafeBrowsingHit(
        view: Any?,
        request: Any?,
        threatType: Int,
        response: Any?
    ) {
        // Only a platform delegate receives safe browsing hits; dispatchSafeBrowsingHit has no TBS
        // branch.
        logEvent("onSafeBrowsingHit threatType = $threatType")
        dispatchSafeBrowsingHit(view, request, threatType, response)
    }

    fun onTooManyRedirects(
        view: Any?,
        cancelMsg: Any?,
        continueMsg: Any?
    ) {
        logEvent("onTooManyRedirects")
        // Both Message arguments are cast and forwarded. This class never sends either one.
        dispatchTooManyRedirects(view, cancelMsg, continueMsg)
    }

    fun onFormResubmission(view: Any?, dontResend: Any?, resend: Any?) {
        logEvent("onFormResubmission")
        // Forwarded like onTooManyRedirects; the choice between resending and not resending stays
        // with the delegate.
        dispatchFormResubmission(view, dontResend, resend)
    }

    /**
     * 检测到空白屏幕时的回调（X5特有功能）
     *
     * @param url 当前页面地址
     * @param screenType 白屏类型
     */
    fun detectedBlankScreen(url: String?, screenType: Int) {
        // Only a TBS delegate receives this; with a platform delegate the call only writes log
        // lines.
        logInfo("onDetectedBlankScreen $url, $screenType")
        getTbsDelegate()?.superDetectedBlankScreen(url, screenType)
        LogUtils.log(getLogTag(), "onDetectedBlankScreen: $url")
    }

    /**
     * 页面加载资源时的回调，base64图片数据不打印日志
     */
    fun onLoadResource(view: Any?, url: String?) {
        // The delegate sees every resource, including base64 image data.
        dispatchLoadResource(view, url)
        // Base64 image data is not written to the debug log, since it can be very large.
        if (url != null && isBase64ImageText(url)) return
        logDebug("onLoadResource url = $url")
    }

    private fun attachWebView(view: Any?) {
        // Each fragment type accepts only its own kernel's WebView. A view of the other kernel is
        // skipped without injection.
        when (val fragment = getFragment()) {
            is BaseWebViewFragment<*, *> -> (view as? WebView)?.let { fragment.injectNetworkLog(it) }
            is BaseTbsWebViewFragment<*, *> ->
                (view as? com.tencent.smtt.sdk.WebView)?.let { fragment.injectNetworkLog(it) }
        }
    }

    /**
     * Field names differ per fragment type, but both receive epoch milliseconds.
     */
    private fun notifyFragmentPageStarted() {
        when (val fragment = getFragment()) {
            is BaseWebViewFragment<*, *> -> fragment.webInitTime = System.currentTimeMillis()
            is BaseTbsWebViewFragment<*, *> -> fragment.webStartTime = System.currentTimeMillis()
        }
    }

    /**
     * Uses logTimingMessage on platform fragments and logTimeMessage on TBS fragments. Other
     * fragment types record nothing.
     */
    private fun notifyFragmentEvent(event: String) {
        when (val fragment = getFragment()) {
            is BaseWebViewFragment<*, *> -> fragment.logTimingMessage(event)
            is BaseTbsWebViewFragment<*, *> -> fragment.logTimeMessage(event)
        }
    }

    /**
     * reportWebEvent defaults to level info, no attributes and hasGesture false. Without a
     * recognised fragment the event is dropped.
     */
    private fun reportWebEvent(
        event: String,
        url: String?,
        attributes: Map<String, Any?> = emptyMap(),
        level: String = "info",
        hasGesture: Boolean = false
    ) {
        when (val fragment = getFragment()) {
            is BaseWebViewFragment<*, *> ->
                fragment.logWebNavigation(event, url, attributes, level, hasGesture)
            is BaseTbsWebViewFragment<*, *> ->
                fragment.logWebNavigation(event, url, attributes, level, hasGesture)
        }
    }

    /**
     * Callers read the pageId, pageSequence and previousUrl keys. An empty map makes them null.
     */
    private fun getPageInfo(fallbackUrl: String?): Map<String, Any?> = when (val fragment = getFragment()) {
        is BaseWebViewFragment<*, *> -> fragment.getPerfMetrics(fallbackUrl)
        is BaseTbsWebViewFragment<*, *> -> fragment.pageInfoFor(fallbackUrl)
        else -> emptyMap()
    }

    /**
     * reportNavigationRequest reads pageId, pageSequence and currentUrl from this snapshot.
     */
    private fun getNavigationInfo(): Map<String, Any?> = when (val fragment = getFragment()) {
        is BaseWebViewFragment<*, *> -> fragment.perfSnapshot()
        is BaseTbsWebViewFragment<*, *> -> fragment.currentPageMap()
        else -> emptyMap()
    }

    /**
     * Falling back to the current time makes any elapsed duration computed from it about 0 ms.
     */
    private fun getPageStartTime(): Long = when (val fragment = getFragment()) {
        is BaseWebViewFragment<*, *> -> fragment.elapsedStartTime
        is BaseTbsWebViewFragment<*, *> -> fragment.startTime
        else -> SystemClock.elapsedRealtime()
    }

    /**
     * Returns Unit in every branch, so callers cannot tell whether a reset happened.
     */
    private fun resetPageState() = when (val fragment = getFragment()) {
        is BaseWebViewFragment<*, *> -> fragment.webViewModel.resetState()
        is BaseTbsWebViewFragment<*, *> -> fragment.webViewModel.resetState()
        else -> Unit
    }

    /**
     * An empty name leaves the log tag as " WebViewClient".
     */
    private fun getFragmentName(): String {
        val fragment = getFragment()
        return fragment?.javaClass?.simpleName ?: ""
    }

    internal fun getLogTag(): String = "${getFragmentName()} WebViewClient"

    /**
     * Internal overload for callers without a view. It reads the URL of the fragment's current
     * WebView.
     */
    internal fun getWebViewUrl(): String? = getWebViewUrl(getCurrentWebView())

    /**
     * A handler of neither kernel's type is ignored, and no decision is sent.
     */
    internal fun proceedSslError(handler: Any?) {
        when (handler) {
            is SslErrorHandler -> handler.proceed()
            is com.tencent.smtt.export.external.interfaces.SslErrorHandler -> handler.proceed()
        }
    }

    /**
     * Same cancel path that onReceivedSslError uses.
     */
    internal fun rejectSslError(handler: Any?) = cancelSslHandler(handler)

    /**
     * Does nothing when there is no fragment or its webView is null.
     */
    internal fun goBackFromSslError() {
        when (val view = getCurrentWebView()) {
            is WebView -> view.goBack()
            is com.tencent.smtt.sdk.WebView -> view.goBack()
        }
    }

    /**
     * Calls reloadCurrentPage directly, without the reload-and-tap sequence used in
     * onRenderProcessGone.
     */
    internal fun refreshAfterRenderProcessGone() = reloadCurrentPage()

    /**
     * Logs the reason before a plain refresh.
     */
    internal fun reloadPage(reason: String) {
        LogUtils.i(getLogTag(), "reloadPage reason = $reason")
        reloadCurrentPage()
    }

    /**
     * The view must match the fragment's kernel; otherwise the fragment's finished hook is
     * skipped.
     */
    private fun notifyPageFinishedFragment(view: Any?, url: String?) = when (val fragment = getFragment()) {
        is BaseWebViewFragment<*, *> -> {
            (view as? WebView)?.let { fragment.onPageFinished(it, url) }
            Unit
        }
        is BaseTbsWebViewFragment<*, *> -> {
            (view as? com.tencent.smtt.sdk.WebView)?.let { fragment.onWebPageFinished(it, url) }
            Unit
        }
        else -> Unit
    }

    /**
     * Same kernel matching as notifyPageFinishedFragment, for the started hook.
     */
    private fun notifyPageStartedFragment(view: Any?, url: String?, favicon: Bitmap?) = when (val fragment = getFragment()) {
        is BaseWebViewFragment<*, *> -> {
            (view as? WebView)?.let { fragment.onPageStarted(it, url, favicon) }
            Unit
        }
        is BaseTbsWebViewFragment<*, *> -> {
            (view as? com.tencent.smtt.sdk.WebView)?.let { fragment.onWebPageStarted(it, url, favicon) }
            Unit
        }
        else -> Unit
    }

    /**
     * Perf events go to valueSafely for platform fragments and perfLogFile for TBS fragments.
     */
    private fun reportPerfEvent(url: String?, event: String, detail: String) {
        when (val fragment = getFragment()) {
            is BaseWebViewFragment<*, *> -> collectWebViewNetwork(url, fragment.valueSafely, event, detail)
            is BaseTbsWebViewFragment<*, *> -> collectWebViewNetwork(url, fragment.perfLogFile, event, detail)
        }
    }

    /**
     * Computed from the elapsed-realtime start, the same base as the one-time Perf===> line.
     */
    private fun reportPageLoadTime() {
        val message = "${getFragmentName()} onPageFinished 界面从打开到加载完成耗时 " +
            "${SystemClock.elapsedRealtime() - getPageStartTime()} ms"
        when (val fragment = getFragment()) {
            is BaseWebViewFragment<*, *> -> fragment.perfInterface.logDebug(message)
            is BaseTbsWebViewFragment<*, *> -> fragment.perfInterface.logDebug(message)
        }
    }

    /**
     * Does nothing when the fragment's webView is null.
     */
    private fun stopWebViewLoading() = when (val fragment = getFragment()) {
        is BaseWebViewFragment<*, *> -> fragment.webView?.stopLoading()
        is BaseTbsWebViewFragment<*, *> -> fragment.webView?.stopLoading()
        else -> Unit
    }

    /**
     * True whenever the current view's domain guard reports any rules. A view without a guard
     * gives false.
     */
    private fun isDomainBlocked(): Boolean =
        (getCurrentWebView() as? DomainGuardProvider)
            ?.domainGuard
            ?.hasRules() == true

    /**
     * The fragment's webView is the reference that every "is this the current view" check compares
     * against by identity.
     */
    private fun getCurrentWebView(): Any? = when (val fragment = getFragment()) {
        is BaseWebViewFragment<*, *> -> fragment.webView
        is BaseTbsWebViewFragment<*, *> -> fragment.webView
        else -> null
    }

    /**
     * view.url is read on the calling thread.
     */
    private fun getWebViewUrl(view: Any?): String? = when (view) {
        is WebView -> view.url
        is com.tencent.smtt.sdk.WebView -> view.url
        else -> null
    }

    /**
     * Same per-fragment log target as reportPerfEvent, and skipped entirely when perf logging is
     * off.
     */
    private fun logWebViewIps(url: String?) {
        if (isPerfLogEnabled()) {
            when (val fragment = getFragment()) {
                is BaseWebViewFragment<*, *> ->
                    WebViewIpsLogUtils.logIps(url, fragment.valueSafely, getFragmentName())
                is BaseTbsWebViewFragment<*, *> ->
                    WebViewIpsLogUtils.logIps(url, fragment.perfLogFile, getFragmentName())
            }
        }
    }

    /**
     * Platform fragments use pageEventListener and TBS fragments use destroyCallback. Both calls
     * swallow exceptions.
     */
    private fun invokeFragmentCallback(event: String) {
        when (val fragment = getFragment()) {
            is BaseWebViewFragment<*, *> -> runCatching { fragment.pageEventListener?.invoke(event) }
            is BaseTbsWebViewFragment<*, *> -> runCatching { fragment.destroyCallback?.invoke(event) }
        }
    }

    /**
     * Platform fragments schedule a refresh of the web view; TBS fragments get onPageVisible.
     */
    private fun onPageVisible() = when (val fragment = getFragment()) {
        is BaseWebViewFragment<*, *> -> fragment.scheduleWebViewRefresh()
        is BaseTbsWebViewFragment<*, *> -> fragment.onPageVisible()
        else -> Unit
    }

    // 在内容视图中心模拟一次点击
    private fun simulateTap() {
        // Nothing happens without a current view.
        val view = getCurrentView() ?: return
        // Skipped when the view is not shown or has no size yet, since the centre would be
        // meaningless.
        if (view.isShown && view.width > 0 && view.height > 0) {
            val t = SystemClock.uptimeMillis()
            // Example: a 1080 by 1920 view gets its tap at (540, 960), in view-local coordinates.
            val cx = view.width / 2f
            val cy = view.height / 2f
            // Down and up share one timestamp, giving an instant tap. Each event is recycled right
            // after dispatch.
            val d = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0)
            view.dispatchTouchEvent(d)
            d.recycle()
            val u = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx, cy, 0)
            view.dispatchTouchEvent(u)
            u.recycle()
        }
    }

    /**
     * Same lookup as getCurrentWebView, but typed as View so touch events can be sent.
     */
    private fun getCurrentView(): View? = when (val fragment = getFragment()) {
        is BaseWebViewFragment<*, *> -> fragment.webView
        is BaseTbsWebViewFragment<*, *> -> fragment.webView
        else -> null
    }

    /**
     * pathCache is used as the retry target when the failing request has no URL.
     */
    private fun getCurrentUrl(): String? = when (val fragment = getFragment()) {
        is BaseWebViewFragment<*, *> -> fragment.webViewModel.pathCache
        is BaseTbsWebViewFragment<*, *> -> fragment.webViewModel.pathCache
        else -> null
    }

    /**
     * The flag lives in webViewModel. handleDnsRecovery sets it, and onPageFinished clears it.
     */
    private fun setDnsRecoveryFlag(value: Boolean) = when (val fragment = getFragment()) {
        is BaseWebViewFragment<*, *> -> fragment.webViewModel.switching = value
        is BaseTbsWebViewFragment<*, *> -> fragment.webViewModel.switching = value
        else -> Unit
    }

    /**
     * A null message becomes an empty string for the error page.
     */
    private fun notifyLoadError(errorCode: Int, errorMsg: String?, url: String?) {
        when (val fragment = getFragment()) {
            is BaseWebViewFragment<*, *> -> fragment.showErrorPage(errorCode, errorMsg.orEmpty(), url)
            is BaseTbsWebViewFragment<*, *> -> fragment.showError(errorCode, errorMsg.orEmpty(), url)
        }
    }

    /**
     * Any exception from the fragment is swallowed, so order checks cannot break page start
     * handling.
     */
    private fun notifyOrderCheck(url: String?, isCheckOrderPage: Boolean) {
        runCatching {
            when (val fragment = getFragment()) {
                is BaseWebViewFragment<*, *> -> fragment.setCheckOrderPage(url, isCheckOrderPage)
                is BaseTbsWebViewFragment<*, *> -> fragment.setCheckOrderPage(url, isCheckOrderPage)
            }
        }
    }

    /**
     * TBS fragments get the extra true argument; the same URL is loaded in both cases.
     */
    private fun loadFallbackUrl(url: String?) {
        when (val fragment = getFragment()) {
            is BaseWebViewFragment<*, *> -> fragment.loadUrl(url)
            is BaseTbsWebViewFragment<*, *> -> fragment.loadUrl(url, true)
        }
    }

    /**
     * Platform fragments refresh with true; TBS fragments use the argument-free overload.
     */
    private fun reloadCurrentPage() {
        when (val fragment = getFragment()) {
            is BaseWebViewFragment<*, *> -> fragment.toRefresh(true)
            is BaseTbsWebViewFragment<*, *> -> fragment.toRefresh()
        }
    }

    /**
     * Unlike loadFallbackUrl, both fragment types use the one-argument loadUrl.
     */
    private fun reloadWithUrl(url: String?) {
        when (val fragment = getFragment()) {
            is BaseWebViewFragment<*, *> -> fragment.loadUrl(url)
            is BaseTbsWebViewFragment<*, *> -> fragment.loadUrl(url)
        }
    }

    /**
     * A null host is ignored, so the previous host stays set.
     */
    private fun setPageHost(host: String?) {
        if (host == null) return
        when (val fragment = getFragment()) {
            is BaseWebViewFragment<*, *> -> fragment.setPageHost(host)
            is BaseTbsWebViewFragment<*, *> -> fragment.setPageHost(host)
        }
    }

    // 页面加载完成且地址与待清理地址一致时，清空历史记录
    private fun clearHistoryIfRequired(view: Any?, stateUrl: String?) {
        // Only TBS fragments have historyUrl. Other fragments never clear history here.
        val fragment = getFragment() as? BaseTbsWebViewFragment<*, *> ?: return
        // All three must hold. Example: historyUrl "a", finished "a", view.url "a" clears history.
        // If the view has moved on to "b", the pending clear is kept.
        if (fragment.historyUrl != null && stateUrl == fragment.historyUrl && stateUrl == getWebViewUrl(view)) {
            // Reset before clearing, so the clear runs once per pending URL.
            fragment.historyUrl = null
            clearWebViewHistory(view)
        }
    }

    private fun setFragmentUrl(url: String?) {
        val fragment = getFragment() as? BaseTbsWebViewFragment<*, *> ?: return
        // Only an already pending clear is moved to the new URL. With no pending clear, nothing is
        // set.
        if (fragment.historyUrl != null && url != null) {
            fragment.historyUrl = url
        }
    }

    /**
     * The delegate's class, not the fragment's, decides between the platform and TBS paths.
     */
    private fun getNativeDelegate(): FragmentWebViewClient? = getDelegate() as? FragmentWebViewClient

    private fun getTbsDelegate(): TbsFragmentWebViewClient? = getDelegate() as? TbsFragmentWebViewClient

    /**
     * Governs response class selection, external URL handling and the upload error code.
     */
    private fun isTbsMode(): Boolean = getTbsDelegate() != null

    /**
     * Each branch casts the view and request to its own kernel. A mismatched object becomes null
     * before it is forwarded.
     */
    private fun interceptWebResource(view: Any?, request: Any?): Any? = when (val delegate = getDelegate()) {
        is FragmentWebViewClient ->
            delegate.baseShouldInterceptRequest(view as? WebView, request as? WebResourceRequest)
        is TbsFragmentWebViewClient ->
            delegate.superShouldInterceptRequest(
                view as? com.tencent.smtt.sdk.WebView,
                request as? com.tencent.smtt.export.external.interfaces.WebResourceRequest
            )
        else -> null
    }

    /**
     * URL-only variant of interceptWebResource. It yields null without a delegate.
     */
    private fun interceptUrl(view: Any?, url: String?): Any? = when (val delegate = getDelegate()) {
        is FragmentWebViewClient ->
            delegate.baseShouldInterceptRequestUrl(view as? WebView, url)
        is TbsFragmentWebViewClient ->
            delegate.superShouldInterceptRequestForUrl(view as? com.tencent.smtt.sdk.WebView, url)
        else -> null
    }

    /**
     * Only the TBS delegate supports the bundle form.
     */
    private fun interceptTbsRequest(view: Any?, request: Any?, bundle: Any?): Any? =
        (getDelegate() as? TbsFragmentWebViewClient)
            ?.superShouldInterceptRequestWithBundle(
                view as? com.tencent.smtt.sdk.WebView,
                request as? com.tencent.smtt.export.external.interfaces.WebResourceRequest,
                bundle as? Bundle
            )

    /**
     * The native branch needs a real WebView; otherwise the result is false and the navigation
     * proceeds.
     */
    private fun shouldInterceptResourceRequest(view: Any?, request: Any?): Boolean = when (val delegate = getDelegate()) {
        is FragmentWebViewClient ->
            (view as? WebView)?.let {
                delegate.baseShouldOverrideUrlLoading(it, request as? WebResourceRequest)
            } ?: false
        is TbsFragmentWebViewClient ->
            delegate.superShouldOverrideUrlLoadingRequest(
                view as? com.tencent.smtt.sdk.WebView,
                request as? com.tencent.smtt.export.external.interfaces.WebResourceRequest
            )
        else -> false
    }

    /**
     * Yields false without a delegate, leaving the URL to the WebView.
     */
    private fun shouldOverrideUrl(view: Any?, url: String?): Boolean = when (val delegate = getDelegate()) {
        is FragmentWebViewClient ->
            delegate.baseShouldOverrideUrlLoadingUrl(view as? WebView, url)
        is TbsFragmentWebViewClient ->
            delegate.superShouldOverrideUrlLoadingForUrl(
                view as? com.tencent.smtt.sdk.WebView,
                url
            )
        else -> false
    }

    /**
     * Key events use the platform KeyEvent in both branches; only the view type differs.
     */
    private fun handleKeyEvent(view: Any?, event: Any?): Boolean = when (val delegate = getDelegate()) {
        is FragmentWebViewClient ->
            delegate.baseShouldOverrideKeyEvent(view as? WebView, event as? KeyEvent)
        is TbsFragmentWebViewClient ->
            delegate.superShouldOverrideKeyEvent(view as? com.tencent.smtt.sdk.WebView, event as? KeyEvent)
        else -> false
    }

    /**
     * The reload flag is forwarded unchanged to whichever delegate is set.
     */
    private fun updateVisitedHistory(view: Any?, url: String?, isReload: Boolean) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient -> delegate.baseDoUpdateVisitedHistory(view as? WebView, url, isReload)
        is TbsFragmentWebViewClient ->
            delegate.superDoUpdateVisitedHistory(view as? com.tencent.smtt.sdk.WebView, url, isReload)
        else -> Unit
    }

    /**
     * The TBS delegate is called only with a non-null TBS view. The native delegate receives a
     * possibly null cast view.
     */
    private fun dispatchPageStarted(view: Any?, url: String?, favicon: Bitmap?) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient -> delegate.baseOnPageStarted(view as? WebView, url, favicon)
        is TbsFragmentWebViewClient -> {
            (view as? com.tencent.smtt.sdk.WebView)?.let { delegate.superPageStarted(it, url, favicon) }
            Unit
        }
        else -> Unit
    }

    /**
     * Same null handling as dispatchPageStarted.
     */
    private fun dispatchPageFinished(view: Any?, url: String?) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient -> delegate.baseOnPageFinished(view as? WebView, url)
        is TbsFragmentWebViewClient -> {
            (view as? com.tencent.smtt.sdk.WebView)?.let { delegate.superPageFinished(it, url) }
            Unit
        }
        else -> Unit
    }

    /**
     * Both branches pass the cast view, even when it is null.
     */
    private fun dispatchPageCommitVisible(view: Any?, url: String?) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient -> delegate.baseOnPageCommitVisible(view as? WebView, url)
        is TbsFragmentWebViewClient -> delegate.superPageCommitVisible(view as? com.tencent.smtt.sdk.WebView, url)
        else -> Unit
    }

    /**
     * Forwards the legacy error arguments as they are, with no normalisation.
     */
    private fun dispatchReceivedError(view: Any?, errorCode: Int, description: String?, failingUrl: String?) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient ->
            delegate.baseOnReceivedErrorCode(view as? WebView, errorCode, description, failingUrl)
        is TbsFragmentWebViewClient ->
            delegate.superReceivedError(view as? com.tencent.smtt.sdk.WebView, errorCode, description, failingUrl)
        else -> Unit
    }

    /**
     * The raw request and error are forwarded, not the normalised copies.
     */
    private fun dispatchResourceError(view: Any?, request: Any?, error: Any?) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient ->
            delegate.baseOnReceivedError(view as? WebView, request as? WebResourceRequest, error as? WebResourceError)
        is TbsFragmentWebViewClient ->
            delegate.superReceivedErrorForRequest(
                view as? com.tencent.smtt.sdk.WebView,
                request as? com.tencent.smtt.export.external.interfaces.WebResourceRequest,
                error as? com.tencent.smtt.export.external.interfaces.WebResourceError
            )
        else -> Unit
    }

    /**
     * Each kernel receives its own WebResourceResponse class. A response of the other kernel
     * becomes null.
     */
    private fun dispatchHttpError(view: Any?, request: Any?, errorResponse: Any?) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient ->
            delegate.baseOnReceivedHttpError(
                view as? WebView,
                request as? WebResourceRequest,
                errorResponse as? android.webkit.WebResourceResponse
            )
        is TbsFragmentWebViewClient ->
            delegate.superReceivedHttpError(
                view as? com.tencent.smtt.sdk.WebView,
                request as? com.tencent.smtt.export.external.interfaces.WebResourceRequest,
                errorResponse as? WebResourceResponse
            )
        else -> Unit
    }

    /**
     * A TBS delegate makes getNativeDelegate null, so the hit is dropped.
     */
    private fun dispatchSafeBrowsingHit(view: Any?, request: Any?, threatType: Int, response: Any?) {
        (getNativeDelegate())?.baseOnSafeBrowsingHit(
            view as? WebView,
            request as? WebResourceRequest,
            threatType,
            response as? SafeBrowsingResponse
        )
    }

    /**
     * The scale values pass through unchanged.
     */
    private fun dispatchScaleChanged(view: Any?, oldScale: Float, newScale: Float) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient -> delegate.baseOnScaleChanged(view as? WebView, oldScale, newScale)
        is TbsFragmentWebViewClient -> delegate.superScaleChanged(view as? com.tencent.smtt.sdk.WebView, oldScale, newScale)
        else -> Unit
    }

    /**
     * A KeyEvent cast failure sends null to the delegate.
     */
    private fun dispatchUnhandledKeyEvent(view: Any?, event: Any?) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient -> delegate.baseOnUnhandledKeyEvent(view as? WebView, event as? KeyEvent)
        is TbsFragmentWebViewClient -> delegate.superUnhandledKeyEvent(view as? com.tencent.smtt.sdk.WebView, event as? KeyEvent)
        else -> Unit
    }

    /**
     * Both kernels take platform Message objects for the cancel and continue replies.
     */
    private fun dispatchTooManyRedirects(view: Any?, cancelMsg: Any?, continueMsg: Any?) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient ->
            delegate.baseOnTooManyRedirects(
                view as? WebView,
                cancelMsg as? Message,
                continueMsg as? Message
            )
        is TbsFragmentWebViewClient ->
            delegate.superTooManyRedirects(
                view as? com.tencent.smtt.sdk.WebView,
                cancelMsg as? Message,
                continueMsg as? Message
            )
        else -> Unit
    }

    /**
     * Same Message forwarding as dispatchTooManyRedirects.
     */
    private fun dispatchFormResubmission(view: Any?, dontResend: Any?, resend: Any?) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient ->
            delegate.baseOnFormResubmission(view as? WebView, dontResend as? Message, resend as? Message)
        is TbsFragmentWebViewClient ->
            delegate.superFormResubmission(
                view as? com.tencent.smtt.sdk.WebView,
                dontResend as? Message,
                resend as? Message
            )
        else -> Unit
    }

    /**
     * Called before the base64 filter in onLoadResource, so the delegate sees every resource.
     */
    private fun dispatchLoadResource(view: Any?, url: String?) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient -> delegate.baseOnLoadResource(view as? WebView, url)
        is TbsFragmentWebViewClient -> delegate.superLoadResource(view as? com.tencent.smtt.sdk.WebView, url)
        else -> Unit
    }

    /**
     * Each branch casts the auth handler to its own kernel's type.
     */
    private fun dispatchHttpAuthRequest(view: Any?, handler: Any?, host: String?, realm: String?) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient ->
            delegate.baseOnReceivedHttpAuthRequest(
                view as? WebView,
                handler as? HttpAuthHandler,
                host,
                realm
            )
        is TbsFragmentWebViewClient ->
            delegate.superReceivedHttpAuthRequest(
                view as? com.tencent.smtt.sdk.WebView,
                handler as?
                com.tencent.smtt.export.external.interfaces.HttpAuthHandler,
                host,
                realm
            )
        else -> Unit
    }

    /**
     * The realm, account and args strings are forwarded unchanged.
     */
    private fun dispatchLoginRequest(view: Any?, realm: String?, account: String?, args: String?) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient ->
            delegate.baseOnReceivedLoginRequest(view as? WebView, realm, account, args)
        is TbsFragmentWebViewClient ->
            delegate.superReceivedLoginRequest(view as? com.tencent.smtt.sdk.WebView, realm, account, args)
        else -> Unit
    }

    /**
     * Client cert requests are cast to each kernel's ClientCertRequest type.
     */
    private fun dispatchClientCertRequest(view: Any?, request: Any?) = when (val delegate = getDelegate()) {
        is FragmentWebViewClient ->
            delegate.baseOnReceivedClientCertRequest(view as? WebView, request as? ClientCertRequest)
        is TbsFragmentWebViewClient ->
            delegate.superReceivedClientCertRequest(
                view as? com.tencent.smtt.sdk.WebView,
                request as? com.tencent.smtt.export.external.interfaces.ClientCertRequest
            )
        else -> Unit
    }

    /**
     * The type checks come before the casts, so the casts cannot throw. A null request is allowed
     * through to the fragment.
     */
    private fun isTopicRequestHandled(view: Any?, request: Any?): Boolean = when (val fragment = getFragment()) {
        is BaseWebViewFragment<*, *> ->
            if (view is WebView && (request == null || request is WebResourceRequest)) {
                fragment.shouldOverrideUrl(view, request as WebResourceRequest?)
            } else {
                false
            }
        is BaseTbsWebViewFragment<*, *> ->
            if (view is com.tencent.smtt.sdk.WebView &&
                (request == null || request is com.tencent.smtt.export.external.interfaces.WebResourceRequest)
            ) {
                fragment.shouldOverrideUrl(
                    view,
                    request as com.tencent.smtt.export.external.interfaces.WebResourceRequest?
                )
            } else {
                false
            }
        else -> false
    }

    /**
     * A missing zbId is passed as an empty string. Both a null route and a missing activity return
     * false, leaving the URL to later checks.
     */
    private fun openFlutterRoute(url: String?): Boolean {
        val zbId = LiveRoomsSwitchUtils.getZBId()
        val route = ShortVideoRoutes.fromUrl(url, zbId ?: "") ?: return false
        val activity = getFragment()?.activity ?: return false
        // Starting the Flutter activity counts as handled, so the caller cancels the web load.
        IntentUtils.startFlutterActivity(activity, route)
        return true
    }

    /**
     * Reports first, then returns the same boolean, so every return path is logged.
     */
    private fun reportAndReturn(
        url: String?,
        result: Boolean,
        handler: String,
        request: RequestInfo?
    ): Boolean {
        reportNavigationRequest(url, result, handler, request)
        return result
    }

    /**
     * The callback attribute is legacy for the string overload and request otherwise. In legacy
     * reports the request fields are null.
     */
    private fun reportNavigationRequest(
        url: String?,
        result: Boolean,
        handler: String,
        request: RequestInfo?
    ) {
        // The method is capped at 16 characters. The referer passes through
        // WebNavigationTrace.parseUrl before it is recorded.
        reportWebEvent(
            "webview.navigation.request",
            url,
            mapOf(
                "callback" to if (request == null) "legacy" else "request",
                "isForMainFrame" to request?.isForMainFrame,
                "hasGesture" to request?.hasGesture,
                "method" to request?.method?.take(16),
                "isRedirect" to request?.isRedirect,
                "referer" to WebNavigationTrace.parseUrl(request?.let { getRefererHeader(it) }),
                "handled" to result,
                "handler" to handler
            )
        )
        // The snapshot describes the page being left. This pairs the navigation with its origin
        // pageId and currentUrl.
        if (isPerfLogEnabled()) {
            val previousInfo = getNavigationInfo()
            logDebug(
                "shouldOverrideUrlLoading " +
                    "result = $result " +
                    "handler = $handler " +
                    "pageId = ${previousInfo["pageId"]} " +
                    "pageSequence = ${previousInfo["pageSequence"]} " +
                    "fromUrl = ${(previousInfo["currentUrl"] as? String)?.take(2048)} " +
                    "url = ${url?.take(4096)}"
            )
        }
    }

    /**
     * Headers are matched case-insensitively and the first match wins. Missing headers give null.
     */
    private fun getRefererHeader(request: RequestInfo): String? {
        return request.requestHeaders?.entries?.firstOrNull { entry ->
            entry.key.equals("Referer", ignoreCase = true)
        }?.value
    }

    /**
     * Same lookup as getRefererHeader, but for the redirect Location header.
     */
    private fun getLocationHeader(response: HttpResponseInfo): String? {
        return response.responseHeaders?.entries?.firstOrNull { entry ->
            entry.key.equals("Location", ignoreCase = true)
        }?.value
    }

    /**
     * 返回值：true表示已处理，false表示未处理
     */
    private fun handleExternalUrl(view: Any?, url: String?): Boolean {
        return url?.takeIf { it.isNotBlank() }?.let {
            if (it.startsWith("intent://", ignoreCase = true)) {
                launchIntentUri(view, it)
            } else {
                handleWeixinPay(it)
            }
        } ?: false
    }

    /**
     * 返回值：true表示已处理，false表示未处理
     */
    private fun handleUrlOverride(view: Any?, url: String?): Boolean {
        // Same as handleExternalUrl, plus the native mine redirect, which is checked first.
        return url?.takeIf { it.isNotBlank() }?.let {
            if (LiveRoomsSwitchUtils.isNativeMine() && it.contains("/mine/index")) {
                LogUtils.log(getLogTag(), "shouldOverrideUrlLoading 拦截个人中心跳转: $it")
                WebViewConfig.goCenter()
                true
            } else if (it.startsWith("intent://", ignoreCase = true)) {
                launchIntentUri(view, it)
            } else {
                handleWeixinPay(it)
            }
        } ?: false
    }

    // 解析 intent:// 地址并以可浏览方式打开，去掉显式组件、选择器和回退地址
    private fun launchIntentUri(view: Any?, url: String): Boolean {
        val intent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                // Marks the intent browsable, clears component and selector, and drops
                // browser_fallback_url. Only the action, data and package parsed from the URL
                // remain to pick a target.
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
                removeExtra("browser_fallback_url")
            }
        } catch (e: Exception) {
            reportWebEvent(
                "webview.external.launch",
                url,
                mapOf(
                    "entry" to "intent_uri",
                    "result" to "parse_failed",
                    "exceptionClass" to e.javaClass.name
                ),
                level = "error"
            )
            // A URL that cannot be parsed is reported at error level and swallowed.
            return true
        }

        try {
            // Uses the WebView's own context. With no usable view, the URL is swallowed without a
            // report.
            val context = getContext2(view) ?: return true
            context.startActivity(intent)
            // The target package is capped at 256 characters in the event.
            reportWebEvent(
                "webview.external.launch",
                url,
                mapOf(
                    "entry" to "intent_uri",
                    "result" to "handed_off",
                    "targetPackage" to intent.`package`?.take(256)
                )
            )
        } catch (e: ActivityNotFoundException) {
            // A missing target app is reported at warn level, separate from other failures.
            reportWebEvent(
                "webview.external.launch",
                url,
                mapOf(
                    "entry" to "intent_uri",
                    "result" to "target_not_installed",
                    "targetPackage" to intent.`package`?.take(256),
                    "exceptionClass" to e.javaClass.name
                ),
                level = "warn"
            )
        } catch (e: Exception) {
            reportWebEvent(
                "webview.external.launch",
                url,
                mapOf(
                    "entry" to "intent_uri",
                    "result" to "failed",
                    "exceptionClass" to e.javaClass.name
                ),
                level = "error"
            )
        }
        return true
    }

    private fun handleWeixinPay(url: String): Boolean {
        // The prefix match is case-sensitive. Any other URL returns false and continues to the
        // delegate.
        if (!url.startsWith("weixin://wap/pay?")) return false

        try {
            // Launched as a plain ACTION_VIEW intent from the fragment.
            getFragment()?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            reportWebEvent(
                "webview.external.launch",
                url,
                mapOf("entry" to "weixin_wap_pay", "result" to "handed_off")
            )
        } catch (e: Exception) {
            reportWebEvent(
                "webview.external.launch",
                url,
                mapOf(
                    "entry" to "weixin_wap_pay",
                    "result" to "failed",
                    "exceptionClass" to e.javaClass.name
                ),
                level = "error"
            )
            // The toast is shown for any launch failure, not only ActivityNotFoundException.
            ToastUtil.show("未安装微信")
        }
        // Every weixin pay URL is consumed, whether the launch succeeded or not.
        return true
    }

    private fun handleLoadError(requestInfo: RequestInfo, description: String?, errorMsg: String) {
        // When the request has no URL, the fragment's pathCache is used for recovery.
        val failingUrl = requestInfo.url ?: getCurrentUrl()
        if (requestInfo.isForMainFrame == true) {
            // 主页面错误
            handleDnsRecovery(failingUrl, description)
        } else {
            // Subresource failures skip recovery. errorCodeFor turns the message back into a
            // WebViewClient code for the error page.
            notifyLoadError(errorCodeFor(errorMsg), errorMsg, requestInfo.url)
        }
    }

    /**
     * 处理主页面加载错误，实现重试和兜底域名降级逻辑
     */
    private fun handleDnsRecovery(failingUrl: String?, description: String?) {
        // Recovery needs a known fragment's webViewModel; any other fragment returns without
        // action.
        val viewModel = when (val fragment = getFragment()) {
            is BaseWebViewFragment<*, *> -> fragment.webViewModel
            is BaseTbsWebViewFragment<*, *> -> fragment.webViewModel
            else -> return
        }
        try {
            when {
                // errorCount 0 and 1 retry. The first failure moves 0 to 1, the second moves 1 to
                // 2. The third failure reaches the fallback branch if no switch is pending yet.
                viewModel.errorCount < 2 -> {
                    // 重试阶段（0-1）
                    viewModel.errorCount += 1
                    // switching stays true until onPageFinished or the no-fallback branch clears
                    // it.
                    viewModel.switching = (true)
                    // The failing URL is preferred over pathCache, so a retry reloads what
                    // actually failed.
                    val targetUrl = failingUrl ?: viewModel.pathCache
                    reportWebEvent(
                        "webview.dns.recovery",
                        targetUrl,
                        mapOf(
                            "action" to "retry",
                            "retryCount" to viewModel.errorCount,
                            "result" to "requested"
                        ),
                        level = "warn"
                    )
                    LogUtils.i(getLogTag(), "DNS解析失败，第${viewModel.errorCount}次重试: $targetUrl")

                    // 上传重试日志
                    LogUploadInfoUtils.uploadInfo(7011, "0", 0L, "DNS重试第${viewModel.errorCount}次，原因：${description}，URL：$targetUrl")

                    // A plain reload of the same URL, not the fallback loader.
                    reloadWithUrl(targetUrl)
                }

                // redirectToHost returns null when no alternate host applies to the URL.
                !viewModel.pendingSwitch -> {
                    // 降级阶段（2次重试后）
                    val fallbackUrl = DomainGuardHolder.INSTANCE.getDomainGuard().redirectToHost(
                        failingUrl ?: viewModel.pathCache
                    )
                    if (fallbackUrl != null) {
                        // pendingSwitch makes any later failure take the exhausted branch, so the
                        // fallback is tried once.
                        viewModel.pendingSwitch = true
                        viewModel.switching = (true)
                        reportWebEvent(
                            "webview.dns.recovery",
                            fallbackUrl,
                            mapOf(
                                "action" to "fallback",
                                "failedAddress" to WebNavigationTrace.parseUrl(failingUrl),
                                "retryCount" to viewModel.errorCount,
                                "result" to "requested"
                            ),
                            level = "warn"
                        )
                        LogUtils.i(getLogTag(), "DNS重试耗尽，使用兜底域名: $fallbackUrl")

                        // 上传降级日志
                        LogUploadInfoUtils.uploadInfo(
                            7011,
                            "0",
                            0L,
                            "DNS重试耗尽，切换兜底域名，原因：${description}，原URL：$failingUrl，兜底URL：$fallbackUrl"
                        )

                        loadFallbackUrl(fallbackUrl)
                    } else {
                        // 无兜底域名可用
                        viewModel.switching = (false)
                        reportWebEvent(
                            "webview.dns.recovery",
                            failingUrl,
                            mapOf(
                                "action" to "exhausted",
                                "retryCount" to viewModel.errorCount,
                                "reason" to DomainGuardHolder.INSTANCE.getDomainGuard().skipReason(failingUrl ?: viewModel.pathCache),
                                "result" to "failed"
                            ),
                            level = "warn"
                        )
                        // The error page always shows a host-lookup code, even when the original
                        // failure was a timeout or refused connection.
                        notifyLoadError(
                            android.webkit.WebViewClient.ERROR_HOST_LOOKUP,
                            "无法解析域名，请检查网络连接",
                            failingUrl
                        )
                    }
                }

                else -> {
                    // 已降级且重试耗尽，显示错误
                    reportWebEvent(
                        "webview.dns.recovery",
                        failingUrl,
                        mapOf(
                            "action" to "exhausted",
                            "retryCount" to viewModel.errorCount,
                            "result" to "failed"
                        ),
                        level = "error"
                    )
                    // Reached after the retries and the fallback have both been used.
                    LogUtils.i(getLogTag(), "DNS兜底域名也失败: $failingUrl")

                    // 上传最终失败日志
                    LogUploadInfoUtils.uploadInfo(7011, "0", 0L, "DNS兜底域名也失败，原因：${description}，URL：$failingUrl")

                    // Same error page as the no-fallback case.
                    notifyLoadError(
                        android.webkit.WebViewClient.ERROR_HOST_LOOKUP,
                        "无法解析域名，请检查网络连接",
                        failingUrl
                    )
                }
            }
        } catch (e: Exception) {
            // 恢复过程中的异常直接忽略
        }
    }

    /**
     * Chosen only by delegate type, isTbsMode.
     */
    private fun getUploadErrorCode(): Int = if (isTbsMode()) {
        7004
    } else {
        7003
    }

    /**
     * Both kernels expose the same request properties and are copied field by field. Any other
     * object gives all-null fields, which later checks treat as not a main frame.
     */
    private fun toRequestInfo(request: Any?): RequestInfo = when (request) {
        is WebResourceRequest -> RequestInfo(
            uri = request.url,
            url = request.url?.toString(),
            method = request.method,
            requestHeaders = request.requestHeaders,
            isForMainFrame = request.isForMainFrame,
            hasGesture = request.hasGesture(),
            isRedirect = request.isRedirect
        )
        is com.tencent.smtt.export.external.interfaces.WebResourceRequest -> RequestInfo(
            uri = request.url,
            url = request.url?.toString(),
            method = request.method,
            requestHeaders = request.requestHeaders,
            isForMainFrame = request.isForMainFrame,
            hasGesture = request.hasGesture(),
            isRedirect = request.isRedirect
        )
        else -> RequestInfo(
            uri = null,
            url = null,
            method = null,
            requestHeaders = null,
            isForMainFrame = null,
            hasGesture = null,
            isRedirect = null
        )
    }

    /**
     * A null description becomes the unknown-error text. Unrecognised objects get code -1.
     */
    private fun toErrorInfo(error: Any?): ErrorInfo = when (error) {
        is WebResourceError -> ErrorInfo(
            error.errorCode,
            error.description?.toString() ?: "未知错误"
        )
        is com.tencent.smtt.export.external.interfaces.WebResourceError -> ErrorInfo(
            error.errorCode,
            error.description?.toString() ?: "未知错误"
        )
        else -> ErrorInfo(-1, "未知错误")
    }

    /**
     * Status 0 marks an unrecognised response; onReceivedHttpError maps it to the generic message.
     */
    private fun toHttpResponseInfo(response: Any?): HttpResponseInfo = when (response) {
        is android.webkit.WebResourceResponse -> HttpResponseInfo(
            response.statusCode,
            response.reasonPhrase,
            response.responseHeaders
        )
        is WebResourceResponse -> HttpResponseInfo(
            response.statusCode,
            response.reasonPhrase,
            response.responseHeaders
        )
        else -> HttpResponseInfo(0, null, null)
    }

    /**
     * Accepts the platform detail and WebViewClient.RenderProcessGoneDetail.
     */
    private fun getDidCrash(detail: Any?): Boolean? = when (detail) {
        is RenderProcessGoneDetail -> detail.didCrash()
        is WebViewClient.RenderProcessGoneDetail -> detail.didCrash()
        else -> null
    }

    /**
     * Null for an unrecognised error, which then appears as null in the SSL log line.
     */
    private fun getSslErrorUrl(error: Any?): String? = when (error) {
        is SslError -> error.url
        is com.tencent.smtt.export.external.interfaces.SslError -> error.url
        else -> null
    }

    /**
     * Null for an unrecognised error.
     */
    private fun getSslPrimaryError(error: Any?): Int? = when (error) {
        is SslError -> error.primaryError
        is com.tencent.smtt.export.external.interfaces.SslError -> error.primaryError
        else -> null
    }

    /**
     * A handler of neither type is ignored, so no decision is sent.
     */
    private fun cancelSslHandler(handler: Any?) {
        when (handler) {
            is SslErrorHandler -> handler.cancel()
            is com.tencent.smtt.export.external.interfaces.SslErrorHandler -> handler.cancel()
        }
    }

    /**
     * Platform fragments expose cacheSwitchHelper; TBS fragments expose cacheHelper.
     */
    private fun getCacheHelper(fragment: Fragment): H5CacheServerDataSwitchHelper? = when (fragment) {
        is BaseWebViewFragment<*, *> -> fragment.cacheSwitchHelper
        is BaseTbsWebViewFragment<*, *> -> fragment.cacheHelper
        else -> null
    }

    // 根据内核类型创建对应的 WebResourceResponse
    private fun createWebResourceResponse(
        mimeType: String?,
        encoding: String?,
        statusCode: Int? = null,
        reasonPhrase: String? = null,
        headers: Map<String, String>? = null,
        data: InputStream?
    ): Any = if (isTbsMode()) {
        // A null status selects the simple constructor. With a status, the kernel's full
        // constructor is used, and an empty reason phrase replaces null.
        if (statusCode == null) {
            WebResourceResponse(mimeType, encoding, data)
        } else {
            WebResourceResponse(
                mimeType,
                encoding,
                statusCode,
                reasonPhrase.orEmpty(),
                headers,
                data
            )
        }
    } else {
        // The platform status constructor throws for values it rejects. The cache path in
        // interceptRequest wraps this call in runCatching and closes the stream if it throws.
        if (statusCode == null) {
            android.webkit.WebResourceResponse(mimeType, encoding, data)
        } else {
            android.webkit.WebResourceResponse(
                mimeType,
                encoding,
                statusCode,
                reasonPhrase.orEmpty(),
                headers,
                data
            )
        }
    }

    /**
     * Used only by launchIntentUri. An unrecognised view means no launch.
     */
    private fun getContext2(view: Any?): Context? = when (view) {
        is WebView -> view.context
        is com.tencent.smtt.sdk.WebView -> view.context
        else -> null
    }

    /**
     * Null after clearClientRef or once the host is collected.
     */
    private fun getFragment(): Fragment? = clientRef.get()?.getFragment()

    /**
     * Its concrete class selects the native or TBS path in every dispatch helper.
     */
    private fun getDelegate(): FragmentHost? = clientRef.get()?.getDelegate()

    /**
     * After this call, all lookups through clientRef return null.
     */
    fun clearClientRef() {
        clientRef.clear()
    }

    /**
     * The logging helpers send nothing once clientRef is empty.
     */
    private fun logDebug(message: String) {
        clientRef.get()?.logDebug(message)
    }

    private fun logInfo(message: String) {
        clientRef.get()?.logInfo(message)
    }

    private fun logWarn(message: String) {
        clientRef.get()?.logWarn(message)
    }

    private fun logEvent(message: String) {
        clientRef.get()?.logEvent(message)
    }

    private fun logError(message: String) {
        clientRef.get()?.logError(message)
    }

    /**
     * Does nothing for views of neither kernel.
     */
    private fun clearWebViewHistory(view: Any?) {
        when (view) {
            is WebView -> view.clearHistory()
            is com.tencent.smtt.sdk.WebView -> view.clearHistory()
        }
    }

    /**
     * Reverse of the messages used in onReceivedResourceError. For example, the timeout text maps
     * back to ERROR_TIMEOUT, and any other string gives -1.
     */
    private fun errorCodeFor(errorMsg: String): Int = when (errorMsg) {
        "无法连接到服务器" -> android.webkit.WebViewClient.ERROR_CONNECT
        "连接服务器超时" -> android.webkit.WebViewClient.ERROR_TIMEOUT
        "无法解析域名，请检查网络连接" -> android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        "SSL连接建立失败" -> android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
        else -> -1
    }

    /**
     * Result callbacks are null, so script return values are ignored.
     */
    private fun evaluateJavascript(view: Any?, script: String) {
        when (view) {
            is WebView -> view.evaluateJavascript(script, null)
            is com.tencent.smtt.sdk.WebView -> view.evaluateJavascript(script, null)
        }
    }

    /**
     * Every field is nullable, because unrecognised request objects produce an all-null instance.
     */
    data class RequestInfo(
        val uri: Uri?,
        val url: String?,
        val method: String?,
        val requestHeaders: Map<String, String>?,
        val isForMainFrame: Boolean?,
        val hasGesture: Boolean?,
        val isRedirect: Boolean?
    )

    /**
     * statusCode is 0 when the response object was unrecognised.
     */
    data class HttpResponseInfo(
        val statusCode: Int,
        val reasonPhrase: String?,
        val responseHeaders: Map<String, String>?
    )

    /**
     * errorCode is -1 and the description is the unknown-error text for unrecognised error
     * objects.
     */
    data class ErrorInfo(
        val errorCode: Int,
        val description: String
    )
}
