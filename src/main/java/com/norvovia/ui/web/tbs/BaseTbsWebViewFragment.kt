/*
 * Hosts an X5 (TBS) web page inside a fragment and keeps it in step with the app's login, payment
 * and refresh state. initData builds the WebView through the subclass's createWebView, applies
 * settings, JavaScript bridges and clients in initWeb, wires pull-to-refresh, and starts
 * collectors on the view model's flows. loadUrl then normalizes the target into
 * webViewModel.pathCache, rewrites cookies for it and loads it, while the lifecycle overrides
 * pause, resume and finally destroy the WebView. Payment results that arrive on the event bus are
 * forwarded to the page as JSON through __VzanAppChannelMessage. Almost every WebView call is
 * null-safe, so calls made before initData or after onDestroyView do nothing.
 */
package com.norvovia.ui.web.tbs

import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.net.toUri
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.logging.AppAnalytics
import com.vellevik.lib_base.utils.BusRegistry
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.databinding.WebErrorPageBinding
import com.norvovia.dialog.MessageDialog
import com.norvovia.flutter.navigation.ShortVideoRoutes
import com.norvovia.logging.AppPaymentLog
import com.norvovia.ui.web.DepthListener
import com.norvovia.ui.web.LakalaAndroidInterface
import com.norvovia.ui.web.NetworkLogBridge
import com.norvovia.ui.web.NewAndroidInterface
import com.norvovia.ui.web.PageTracker
import com.norvovia.ui.web.PerfInterface
import com.norvovia.ui.web.PositionProvider
import com.norvovia.ui.web.RewardVideoBridge
import com.norvovia.ui.web.createNetworkLogFile
import com.norvovia.ui.web.collectWebViewNetwork
import com.norvovia.ui.web.createPerfButton
import com.norvovia.ui.web.createPerformanceLogFile
import com.norvovia.ui.web.injectNetworkJS
import com.norvovia.ui.web.isPerfLogEnabled
import com.norvovia.ui.web.injectPerformanceJS
import com.norvovia.ui.web.stripBase64Images
import com.norvovia.ui.web.utils.BottomMenuInsetScript
import com.norvovia.ui.web.utils.DomainGuardProvider
import com.norvovia.ui.web.utils.H5CacheServerDataSwitchHelper
import com.norvovia.ui.web.utils.H5CacheUtils
import com.norvovia.ui.web.utils.ScrollCheck
import com.norvovia.ui.web.utils.WebNavigationTrace
import com.norvovia.ui.web.utils.WebViewDomainGuard
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.uploadtool.VZanSDKLogBean
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.LogFileOutputUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.BaseWebViewViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import com.scwang.smart.refresh.layout.listener.ScrollBoundaryDecider
import refresh.RefreshEventListener
import refresh.Refreshable
import views.ViewUtils
import androidx.fragment.app.Fragment
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.AccountCacheUtils
import com.vellevik.lib_base.utils.ActivityStackManager
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.dialog.H5TopicInDialog
import com.norvovia.ui.HomeActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import vzan.live.chuan_shan_jia.utils.PangolinLoginUtils

/**
 * Generic base for web pages: VM and VB are passed straight to BaseFragment, and subclasses supply
 * the WebView and an optional refresh layout. It also receives pull-to-refresh events,
 * cache-switch callbacks and bottom-overlap depth updates.
 */
abstract class BaseTbsWebViewFragment<VM : BaseViewModel, VB : ViewBinding> :
    BaseFragment<VM, VB>(), Refreshable, RefreshEventListener,
    H5CacheServerDataSwitchHelper.CacheSwitchCallbacks, DepthListener {
    /**
     * Wall-clock time stamped at the start of each initWeb, while startTime below is
     * elapsed-realtime at construction and feeds the perf durations.
     */
    var webStartTime: Long = 0
    val startTime = SystemClock.elapsedRealtime()

    /**
     * Appended to the user agent with no separator, so a subclass must include its own leading
     * space if it wants one; the default adds nothing.
     */
    open fun userAgentSuffix(): String = ""

    /**
     * Recomputes the bottom inset only when the width changes, because the inset script is built
     * from web.width. For example, right 1080 and left 0 against oldRight 720 and oldLeft 0 gives
     * 1080 versus 720 and calls updateDepth, while a height-only change is skipped.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
        val newWidth = right - left
        val oldWidth = oldRight - oldLeft
        if (newWidth != oldWidth) {
            updateDepth()
        }
    }

    /**
     * Called as the last step of initWeb, after settings, bridges and clients are in place.
     */
    open fun onWebReady() {}

    // 自定义基础腾讯x5webview
    var webView: WebView? = null
    /**
     * Network-logging script shared between the async preparation in initData and
     * injectNetworkLogScript, which fills it if it is still empty.
     */
    internal var networkLogScript: String? = null
    val logTag: String = "WebTBS===>"

    /**
     * Called once per initData and stored in webView; if the returned view is a
     * DomainGuardProvider, URL blocking is enabled.
     */
    abstract fun createWebView(): WebView

    /**
     * May return null; every refresh call in this class tolerates a null layout.
     */
    abstract fun refreshLayout(): SmartRefreshLayout?

    open fun isTransparentBackground(): Boolean {
        return false
    }

    /**
     * Navigation trace shared by all analytics events; logWebNavigation either enters a new page
     * in it or reads the current one.
     */
    protected val navigationTrace = WebNavigationTrace()

    /**
     * Returns an empty map while perf logging is off, so the PageTracker is not created just to be
     * read.
     */
    fun currentPageMap(): Map<String, Any?> {
        if (!isPerfLogEnabled()) return emptyMap()
        return pageTracker.value.toMap()
    }

    /**
     * Unlike currentPageMap, this has no perf check, so it creates the tracker on first use.
     */
    fun pageInfoFor(url: String?): Map<String, Any?> {
        return pageTracker.value.nextPage(url)
    }

    /**
     * The right-hand map wins in a plus, so "webView" is always "tbs" even if the trace has that
     * key.
     */
    fun baseTrackingParams(): Map<String, Any?> {
        return navigationTrace.currentTrace(null, null) + mapOf("webView" to "tbs")
    }

    /**
     * The default only logs the URL and returns false.
     */
    open fun shouldOverrideUrl(view: WebView?, request: WebResourceRequest?): Boolean {
        logDebug("shouldOverrideUrlLoading url = ${request?.url}")
        return false
    }

    open fun onLoadProgress(progress: Int) {}

    open fun onUrlChanged(url: String) {}

    open fun onCurrentUrl(url: String?) {}

    /** 页面要求显示（非 "0"）或隐藏（"0"）顶部栏 */
    open fun setTopBarVisibleFor(isTop: String?) {}

    open fun onTitleChanged(title: String) {}

    open fun onLogMessage(message: String) {}

    /**
     * Created eagerly with the fragment; it is detached in onDestroyView and released in
     * onDestroy.
     */
    private val chromeClient: FragmentWebChromeClient = FragmentWebChromeClient(this)

    val androidInterface: NewAndroidInterface by lazy {
        NewAndroidInterface(this)
    }

    val viewClient: FragmentWebViewClient by lazy {
        FragmentWebViewClient(this)
    }

    /**
     * Scoped to this fragment, so the model and its pathCache and rawUrl survive view recreation
     * but not the fragment.
     */
    val webViewModel: BaseWebViewViewModel by lazy {
        ViewModelProvider(this).get(BaseWebViewViewModel::class.java)
    }

    private var errorParam: String? = null

    /**
     * Inflated without a parent on first use; showError writes into it through errorBinding.
     */
    private val errorView: View by lazy { LayoutInflater.from(context).inflate(R.layout.web_error_page, null) }

    private val errorBinding by lazy { WebErrorPageBinding.bind(errorView) }

    /**
     * Cleared at each initWeb and set by markReload.
     */
    var reloadFlag = false

    /**
     * Set by loadUrl when clearHistoryAfterLoad is true; cleared by a non-switching loadUrl, by a
     * domain block and in onDestroyView.
     */
    var historyUrl: String? = null

    /**
     * Cancelled by each loadUrl, by a domain block and in onDestroyView.
     */
    var loadJob: Job? = null

    /**
     * Invoked with "view_destroyed" at the start of onDestroyView; any exception it throws is
     * swallowed.
     */
    var destroyCallback: ((String) -> Unit)? = null

    /**
     * Base for the millisecond offsets that logTime prints.
     */
    private val createdAt = System.currentTimeMillis()

    /**
     * Lazy, so a log file is created only when something is first written; onDestroy closes it
     * only if it was created.
     */
    val perfLogFile: Lazy<LogFileOutputUtils> = lazy {
        createPerformanceLogFile(this::class.java.simpleName)
    }

    private val pageTracker: Lazy<PageTracker> = lazy { PageTracker() }
    val perfInterface by lazy {
        PerfInterface(this, perfLogFile.value)
    }
    /**
     * Same lazy pattern as perfLogFile, used by the network bridge and by the perf button.
     */
    private val networkLogFile: Lazy<LogFileOutputUtils> = lazy {
        createNetworkLogFile()
    }
    private val networkBridge by lazy {
        NetworkLogBridge(this, networkLogFile.value)
    }

    /**
     * Floating perf button laid over the page by onCreateView; its visibility follows
     * isPerfLogEnabled here and is re-synced in every onResume.
     */
    val errorTextView: TextView by lazy {
        createPerfButton(this, perfLogFile, networkLogFile, startTime).also {
            if (isPerfLogEnabled()) {
                ViewUtils.setVisible(it, true)
            } else {
                ViewUtils.setVisible(it, false)
            }
        }
    }

    /**
     * The lambdas read webView at call time, so they keep working after the view is replaced and
     * report false and 0 once it is null.
     */
    val scrollCheck by lazy {
        ScrollCheck(
            canScrollUp = { webView?.canScrollVertically(-1) ?: false },
            contentHeight = { webView?.contentHeight ?: 0 }
        )
    }

    /**
     * Lazy, so a subclass's createCacheSwitchHelper override is what gets used; the default turns
     * off both cached data and the first refresh.
     */
    val cacheHelper by lazy { createCacheSwitchHelper() }

    /** 接口数据缓存开关，子类按页面需要覆写 */
    open fun createCacheSwitchHelper(): H5CacheServerDataSwitchHelper =
        H5CacheServerDataSwitchHelper(useCache = false, allowFirstRefresh = false)

    fun h5CacheHelper(): H5CacheServerDataSwitchHelper = cacheHelper

    /**
     * Run on a background pool by setCookies so the flush never blocks the caller.
     */
    private fun flushCookies() = CookieManager.getInstance().flush()

    /**
     * Resets the at-top state on each new touch; returning false lets the WebView still receive
     * the event.
     */
    private fun onWebTouch(view: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            scrollCheck.resetTopState()
        }
        return false
    }

    /**
     * Null when the WebView is not a DomainGuardProvider, which turns every guard call in this
     * class into a no-op.
     */
    internal fun domainGuard(): WebViewDomainGuard? {
        return (webView as? DomainGuardProvider)?.domainGuard
    }

    // 绑定域名拦截：被拦截时结束加载状态并上报
    private fun initDomainGuard() {
        // When a URL is blocked, loading is ended the way a finished load would be: the job is
        // cancelled, switching is cleared, the spinner stops, historyUrl is dropped and progress
        // is reported as 100. The second lambda records the blocked URL at warn level.
        domainGuard()?.configure(this::class.java.simpleName, {
            loadJob?.cancel()
            webViewModel.switching = false
            refreshLayout()?.finishRefresh()
            historyUrl = null
            onLoadProgress(100)
        }) { url, fields ->
            logWebNavigation("webview.url.blocked", url, fields, "warn")
        }
    }

    /**
     * Requires webView to be set first; initData calls createWebView before this.
     */
    private fun initWeb() {
        logDebug("initWeb url = ${webViewModel.pathCache}")
        logTime("initWeb 开始")
        webStartTime = System.currentTimeMillis()
        reloadFlag = false
        // Every settings call below goes through this nullable reference, so a null webView skips
        // configuration without error; the debugging switch just after is a static call and
        // applies regardless.
        val web: WebView? = webView

        // 启用WebView调试
        WebView.setWebContentsDebuggingEnabled(VzanSPUtils.isDebugWebRecent)

        //=====WebView 设置支持 js========
        // 设置支持javaScript脚本
        web?.settings?.javaScriptEnabled = true
        // 开启Web Storage
        web?.settings?.domStorageEnabled = true
        // 开启 AppCache
        web?.settings?.setAppCacheEnabled(true)
        web?.settings?.useWideViewPort = true //将图片调整到适合webView的大小
        //缩放至屏幕的大小
        web?.settings?.loadWithOverviewMode = true
        //启用WebView的内置缩放功能
        web?.settings?.setSupportZoom(true)
        //支持缩放
        web?.settings?.builtInZoomControls = true
        //隐藏原生缩放控件
        web?.settings?.displayZoomControls = false
        // Fixes text scaling at 100 percent, so the page ignores the system font scale.
        web?.settings?.textZoom = 100
        web?.settings?.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        //是否使用缓存
        web?.settings?.cacheMode = WebSettings.LOAD_DEFAULT
        //设置编码格式
        web?.settings?.defaultTextEncodingName = "UTF-8"

        //=====添加监听事件=======
        val ua = web?.settings?.userAgentString
        // Receives the user agent as read before any app suffixes are appended.
        VZanSDKLogBean.cacheSystemChromeVersion(ua)
        web?.settings?.apply {
            // The suffix is added without a space, then webUA is added with one, e.g. "Mozilla/5.0
            // …" + "" + " " + webUA.
            userAgentString = "${userAgentString}${userAgentSuffix()}"

            userAgentString = "${userAgentString} ${WebViewConfig.webUA}"
        }
        // Turns off favicon requests through the X5 extension; a null extension just skips this.
        web?.x5WebViewExtension?.settingsExtension?.setShouldRequestFavicon(false)

        LogUtils.print(logTag, "isX5Core: " + QbSdk.isX5Core())
        // Reports only when the system WebView is used instead of the X5 core; any exception is
        // swallowed so reporting cannot stop setup.
        if (!QbSdk.isX5Core()) {
            try {
                LogUploadInfoUtils.uploadInfo(
                    7005, "0", 0L,
                    "isX5Core: " + QbSdk.isX5Core() + ", version: " + QbSdk.getTbsVersion(AppContextHolder2.getContext())
                )
            } catch (e: Exception) {
            }
        }
        // Cookies are written before any page loads, with a snapshot logged.
        setCookies(webViewModel.pathCache, true)
        web?.settings?.allowFileAccess = true

        // Bridges are registered before the first loadUrl, so scripts on the first page can
        // already see these names.
        web?.addJavascriptInterface(LakalaAndroidInterface(this), "LKLWebObject")
        web?.addJavascriptInterface(androidInterface, "android")
        web?.addJavascriptInterface(RewardVideoBridge(this), "sdkManager")
        // The pull-refresh bridge lets the page report its scroll state to scrollCheck, which
        // canRefresh reads later.
        val bridge = scrollCheck.jsBridge
        web?.addJavascriptInterface(bridge, "VzanPullRefresh")

        // 添加性能监控和网络日志JavaScript接口
        if (isPerfLogEnabled()) {
            // Added only if perf logging is on at this moment; turning it on later does not
            // register these two bridges.
            web?.addJavascriptInterface(this.perfInterface, "PerfInterface")
            web?.addJavascriptInterface(this.networkBridge, "AndroidNetworkLogger")
        }

        web?.settings?.loadsImagesAutomatically = true
        // Both clients are set after the bridges and before onWebReady, so subclass hooks run with
        // callbacks in place.
        web?.webViewClient = viewClient
        web?.webChromeClient = chromeClient
        web?.setWebChromeClientExtension(chromeClient.getExtension())
        // Both lines measure from construction, so they include fragment creation, not just
        // initWeb.
        if (isPerfLogEnabled()) {
            perfInterface.logDebug("${this@BaseTbsWebViewFragment::class.java.simpleName} 页面初始化耗时：${SystemClock.elapsedRealtime() - startTime} ms")
            LogUtils.debug("Perf===>", "${this@BaseTbsWebViewFragment::class.java.simpleName} 页面启动耗时：${SystemClock.elapsedRealtime() - startTime} ms")
        }

        // 透明背景设置
        if (isTransparentBackground()) {
            (web?.parent as? ViewGroup)?.setBackgroundColor(Color.TRANSPARENT)
            // The parent's color, the view's color and its background drawable are all cleared;
            // leaving any one of them set would show through.
            web?.setBackgroundColor(Color.TRANSPARENT)
            web?.background = null
        }

        onWebReady()
        logTime("initWeb 结束")
    }

    private fun pageName() = this::class.java.simpleName

    /**
     * Prefixes the time since construction, e.g. createdAt 1000 and now 1250 gives
     * "[Name@hash][250ms] message".
     */
    fun logTime(message: String) {
        val diff = System.currentTimeMillis() - createdAt
        val fragmentName = "${this::class.java.simpleName}@${this@BaseTbsWebViewFragment.hashCode()}"
        LogUtils.debug("WebTime ==>", "[$fragmentName][${diff}ms] $message")
    }

    fun logTimeMessage(message: String) {
        logTime(message)
    }

    /**
     * Writes only when perf logging is on. If stripBase64Images returns null, the return leaves
     * the whole method and nothing is logged. Logcat gets at most 8192 characters, while the file
     * gets the full text: a 10000-character message is cut to 8192 in logcat only. runCatching
     * swallows any failure. The four log methods below follow the same pattern at other levels.
     */
    fun logDebug(message: String) {
        runCatching {
            if (isPerfLogEnabled()) {
                val sanitizeMsg = stripBase64Images(message) ?: return
                LogUtils.debug(logTag, "WebLogOutputD ${sanitizeMsg.take(8192)}")
                perfLogFile.value.logD("${pageName()} $sanitizeMsg")
            }
        }
    }

    fun logError(message: String) {
        runCatching {
            if (isPerfLogEnabled()) {
                val sanitizeMsg = stripBase64Images(message) ?: return
                LogUtils.print(logTag, "WebLogOutputE ${sanitizeMsg.take(8192)}")
                perfLogFile.value.logE("${pageName()} $sanitizeMsg")
            }
        }
    }

    fun logInfo(message: String) {
        runCatching {
            if (isPerfLogEnabled()) {
                val sanitizeMsg = stripBase64Images(message) ?: return
                LogUtils.info(logTag, "WebLogOutputI ${sanitizeMsg.take(8192)}")
                perfLogFile.value.logI("${pageName()} $sanitizeMsg")
            }
        }
    }

    fun logVerbose(message: String) {
        runCatching {
            if (isPerfLogEnabled()) {
                val sanitizeMsg = stripBase64Images(message) ?: return
                LogUtils.verbose(logTag, "WebLogOutputV ${sanitizeMsg.take(8192)}")
                perfLogFile.value.logV("${pageName()} $sanitizeMsg")
            }
        }
    }

    fun logWarn(message: String) {
        runCatching {
            if (isPerfLogEnabled()) {
                val sanitizeMsg = stripBase64Images(message) ?: return
                LogUtils.warn(logTag, "WebLogOutputW ${sanitizeMsg.take(8192)}")
                perfLogFile.value.logW("${pageName()} $sanitizeMsg")
            }
        }
    }

    /**
     * With full set, enterPage starts a new entry in the trace; otherwise the current one is read.
     * details comes last, so it overrides the standard keys. Nothing is sent while analytics is
     * disabled, and failures are swallowed.
     */
    fun logWebNavigation(
        name: String,
        url: String?,
        details: Map<String, Any?> = emptyMap(),
        level: String = "info",
        full: Boolean = false
    ) {
        runCatching {
            if (AppAnalytics.isEnabled()) {
                val trace = if (full) {
                    navigationTrace.enterPage(url, webViewModel.rawUrl)
                } else {
                    navigationTrace.currentTrace(url, webViewModel.rawUrl)
                }
                AppAnalytics.trackEvent(
                    name,
                    trace + mapOf(
                        "webView" to "tbs",
                        "fragment" to pageName(),
                        "x5Core" to QbSdk.isX5Core(),
                        "h5ResourceCacheEnabled" to H5CacheUtils.enabled
                    ) + details,
                    module = "webview",
                    level = level
                )
            }
        }
    }

    /**
     * The order matters: bus registration and the collectors come first, then the WebView is
     * created, and the guard, listeners, settings and refresh layout that all read webView come
     * after it.
     */
    override fun initData() {
        logDebug("initData url = ${webViewModel.pathCache}")
        logTime("initData 开始")
        BusRegistry.register(this)
        H5CacheUtils.getStorageAsync()
        // Tied to the view lifecycle, so account-switch handling stops when the view is destroyed;
        // the other collectors run in the fragment scope until the fragment itself is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            webViewModel.cookieFlow.collect(AccountSwitchCollector(this))
        }

        lifecycleScope.launch {
            webViewModel.bindFlow.collect(RefreshOnToggleCollector())
        }

        lifecycleScope.launch {
            LiveRoomsSwitchUtils.mWebDebugFlow.collect(DebugUrlCollector())
        }

        lifecycleScope.launch {
            webViewModel.historyFlow.collect(TopicDialogCollector())
        }
        lifecycleScope.launch {
            webViewModel.switchFlow.collect(SubscribeFlagCollector())
        }
        // 异步准备性能监控JavaScript注入
        if (isPerfLogEnabled()) {
            // Prepared asynchronously, so networkLogScript may still be null when the first page starts
            // loading.
            lifecycleScope.launch {
                networkLogScript = injectNetworkJS()
            }
        }

        // Must precede initDomainGuard and initWeb, which both read webView.
        webView = createWebView()
        initDomainGuard()
        webView?.addOnLayoutChangeListener(layoutChangeListener)
        webView?.setOnTouchListener { v, event -> onWebTouch(v, event) }
        initWeb()
        setupRefreshLayout()
        logTime("initData 结束")
    }

    /**
     * Rewrites the login cookies for one URL; a null or empty URL returns at once. The main cookie
     * is key=value, where the value is matchUrl if it is non-empty and the stored encrypted id
     * otherwise.
     */
    fun setCookies(url: String?, logSnapshot: Boolean = false) {
        if (url.isNullOrEmpty()) return
        CookieSyncManager.createInstance(requireActivity())
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        val agentEncryId = webViewModel.matchUrl
        val cookie = StringBuilder().append(
            String.format(
                "%s=%s",
                VzanSPUtils.getKey(),
                if (!agentEncryId.isNullOrEmpty()) webViewModel.matchUrl else VzanSPUtils.getEncryId()
            )
        ).toString()
        LogUtils.print("Cookie", cookie)
        val domain = String.format("Domain=.%s", url.toUri().host ?: "")
        cookieManager.setCookie(url, "$cookie;$domain;path=/;expires=-1")
        cookieManager.setCookie(url, domain)
        cookieManager.setCookie(url, "path=/")
        cookieManager.setCookie(url, "expires=-1")
        LogUtils.print(logTag, "agentEncryId=" + webViewModel.matchUrl)
        LogUtils.print(logTag, "getAgentEncryId=" + VzanSPUtils.getAgentEncryId())
        // Chooses the app_ cookie value: the stored agent id when matchUrl is empty and the agent
        // id is not, matchUrl when it is non-empty, and otherwise an empty value so that any stale
        // value is overwritten.
        if (webViewModel.matchUrl.isNullOrEmpty() && !VzanSPUtils.getAgentEncryId().isNullOrEmpty()) {
            cookieManager.setCookie(url, "app_" + VzanSPUtils.getKey() + "=" + VzanSPUtils.getAgentEncryId())
        } else if (!webViewModel.matchUrl.isNullOrEmpty()) {
            cookieManager.setCookie(url, "app_" + VzanSPUtils.getKey() + "=" + webViewModel.matchUrl)
        } else {
            cookieManager.setCookie(url, "app_" + VzanSPUtils.getKey() + "=")
        }
        cookieManager.setCookie(url, "wxappid=YOUR_WECHAT_APP_ID")
        cookieManager.setCookie(url, "packagename=" + AppContextHolder2.getContext().packageName)
        cookieManager.setCookie(url, "appname=demoapp")
        // Custom cookies with an empty key or a null or empty value are skipped.
        for (bean in VzanSPUtils.customCookiesFlow.value) {
            if (bean.key.isNotEmpty() && !bean.value.isNullOrEmpty()) {
                cookieManager.setCookie(url, bean.key + "=" + bean.value + ";path=/")
                LogUtils.print(logTag, "同步自定义cookie: " + bean.key + "=" + bean.value)
            }
        }
        cookieManager.setCookie(url, "app_zbid=" + VzanSPUtils.getH5ZbId())
        cookieManager.setCookie(url, "app_token=" + VzanSPUtils.getH5Token())
        // Flushing off the calling thread means cookies may reach storage slightly after this
        // method returns.
        AsyncTask.THREAD_POOL_EXECUTOR.execute { flushCookies() }
        // A debug upload needs both logSnapshot and the debug-recent flag; the snapshot block also
        // runs when analytics alone is enabled.
        val uploadInfo = logSnapshot && VzanSPUtils.isDebugWebRecent
        if (logSnapshot && (AppAnalytics.isEnabled() || uploadInfo)) {
            runCatching {
                val isX5Core = webView?.isX5Core == true
                val logSB = StringBuilder()
                logSB.append("[url = $url]\n")
                logSB.append("[isX5Core = $isX5Core]\n")
                logSB.append("[QbSdk = " + QbSdk.isX5Core() + "]\n")
                logSB.append("[UA = " + webView?.settings?.userAgentString + "]\n")
                runCatching {
                    // The analytics event is sent at this point, so it carries only the URL, core
                    // flags and user agent; the ids and cookie strings appended below go only to
                    // the debug upload.
                    AppAnalytics.trackEvent(
                        "webview.cookies.set",
                        mapOf(
                            "webView" to "tbs",
                            "fragment" to this::class.java.simpleName,
                            "method" to "setCookies",
                            "result" to "snapshot",
                            "logSB" to logSB.toString()
                        ),
                        module = "webview",
                        summary = "setCookies · tbs"
                    )
                }
                logSB.append("[AgentEncryId1 = " + VzanSPUtils.getAgentEncryId() + "]\n")
                logSB.append("[AgentEncryId2 = " + webViewModel.matchUrl + "]\n")
                logSB.append("[CookiesByUrl = " + CookieManager.getInstance().getCookie(url) + "]\n")
                logSB.append("[CookiesByHost = " + CookieManager.getInstance().getCookie(url.toUri().host ?: "") + "]\n")
                if (uploadInfo) {
                    LogUploadInfoUtils.uploadInfo(7001, "0", 0L, "&event=setCookies $logSB")
                    logDebug("setCookies info = $logSB")
                }
            }
        }
    }

    /**
     * Blocked URLs return before any state changes. Otherwise the previous load is cancelled, and
     * model state is reset unless an account switch is in progress.
     */
    fun loadUrl(url: String?, clearHistoryAfterLoad: Boolean = false) {
        if (domainGuard()?.checkNavigation(url, "loadUrl") == true) {
            return
        }
        logDebug("loadUrl url = $url clearHistoryAfterLoad = $clearHistoryAfterLoad")
        logTime("loadUrl 开始 $url")
        loadJob?.cancel()
        if (!webViewModel.switching) {
            webViewModel.resetState()
            historyUrl = null
        }
        // URLs containing "debug=" do not replace rawUrl, so DebugUrlCollector keeps rebuilding
        // from the undecorated address.
        if (url != null && !url.contains("debug=")) {
            webViewModel.rawUrl = url
        }
        // The app parameter is replaced first and then the debug string is applied to that result;
        // both steps write pathCache, which later refreshes reuse.
        webViewModel.pathCache = WebViewConfig.replaceAppTpParam(url)
        webViewModel.pathCache = WebViewConfig.getDebugStr(webViewModel.pathCache)
        webViewModel.pathCache?.let { onUrlChanged(it) }
        val path = webViewModel.pathCache
        // All cookies, for every domain, are cleared before any non-topic page, and setCookies
        // then writes fresh ones; topic pages keep their existing cookies.
        if (path != null && !WebViewConfig.isTopicPageUrl(path)) {
            CookieManager.getInstance().removeAllCookie()
        }
        setCookies(webViewModel.pathCache, true)
        LogUtils.print(
            logTag,
            "=======加载数据===web=====" + webViewModel.pathCache + ",cookie：" + CookieManager.getInstance().getCookie(webViewModel.pathCache)
        )
        // Remembers the target so history can be cleared once this load completes.
        if (clearHistoryAfterLoad) {
            historyUrl = webViewModel.pathCache
        }
        logWebNavigation(
            "webview.load.request",
            webViewModel.pathCache,
            mapOf(
                "entry" to "loadUrl",
                "result" to "requested",
                "webViewAvailable" to (webView != null),
                "clearHistoryAfterLoad" to clearHistoryAfterLoad
            )
        )
        runCatching {
            if (isPerfLogEnabled()) {
                val pageInfo = currentPageMap()
                // The URLs are cut to 2048 and 4096 characters before logging to keep log lines
                // bounded.
                val fromUrl = (pageInfo["currentUrl"] as? String)?.take(2048)
                val targetUrl = webViewModel.pathCache?.take(4096)
                logDebug("loadUrl pageId = ${pageInfo["pageId"]} pageSequence = ${pageInfo["pageSequence"]} fromUrl = $fromUrl url = $targetUrl")
                collectWebViewNetwork(
                    webViewModel.pathCache,
                    perfLogFile,
                    "${pageName()} loadUrl",
                    "${pageInfo["pageId"]}:${pageInfo["pageSequence"]}:loadUrl"
                )
            }
        }
        // A null webView makes this a no-op, though the state and cookies above are still updated.
        webView?.loadUrl(webViewModel.pathCache)
        logTime("loadUrl 结束 $url")
        if (isPerfLogEnabled()) {
            // 页面加载后每 3 秒重新注入一次性能监控脚本，共 10 次
            viewLifecycleOwner.lifecycleScope.launch {
                // The script is fetched once per loadUrl; the loop stops early if perf logging is
                // switched off, and an empty script is never evaluated.
                val script = injectPerformanceJS()
                repeat(10) {
                    delay(3000L)
                    if (!isPerfLogEnabled()) return@launch
                    if (!script.isNullOrEmpty()) {
                        webView?.evaluateJavascript(script, null)
                    }
                }
            }
        }
    }

    /**
     * Hiding pauses only this WebView, and showing resumes it.
     */
    open fun applyHidden(hidden: Boolean) {
        if (hidden) {
            webView?.onPause()
        } else {
            webView?.onResume()
        }
    }

    /**
     * Timers are resumed every time, but the page is resumed only when the fragment is visible, so
     * a hidden page stays paused.
     */
    open fun resumeWebView() {
        webView?.resumeTimers()
        if (!isHidden) {
            webView?.onResume()
        }
    }

    open fun pauseWebView() {
        webView?.onPause()
    }

    /**
     * Sends the scroll-state script for the finished URL to the page and stops any refresh
     * spinner.
     */
    open fun onWebPageFinished(view: WebView?, url: String?) {
        view?.evaluateJavascript(scrollCheck.describeState(url), null)
        refreshLayout()?.finishRefresh()
    }

    /**
     * Lets scrollCheck reset its state for the new URL, and stops the spinner so it doesn't stay
     * open across navigations.
     */
    open fun onWebPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        scrollCheck.onNavigationStart(url)
        refreshLayout()?.finishRefresh()
    }

    /**
     * Returns true only when the URL matches a short-video route and the fragment has an activity;
     * otherwise the caller should handle the URL itself. A null zbid is passed as "".
     */
    fun openFlutterPage(url: String?): Boolean {
        val spec = ShortVideoRoutes.fromUrl(url, LiveRoomsSwitchUtils.getZBId() ?: "") ?: return false
        val activity = activity ?: return false
        IntentUtils.startFlutterActivity(activity, spec)
        return true
    }

    // 设置下拉刷新与状态
    fun setupRefreshLayout() {
        // Load-more is always off; pull-to-refresh is allowed only when the current URL is not a
        // detail page and scrollCheck reports that the page is at its top.
        refreshLayout()?.apply {
            setEnableLoadMore(false)
            setEnableRefresh(true)
            setScrollBoundaryDecider(object : ScrollBoundaryDecider {
                override fun canLoadMore(content: View): Boolean = false

                override fun canRefresh(content: View): Boolean {
                    val path = webView?.url
                    val isDetailPage = ShortVideoRoutes.isDetailUrl(path)
                    return !isDetailPage && scrollCheck.canRefresh()
                }
            })
            setOnRefreshListener { onRefresh() }
        }
    }

    private var depth: Int = 0
    /**
     * Negative counts are clamped, e.g. -12 becomes 0, before the inset is reapplied.
     */
    override fun onDepthChanged(count: Int) {
        depth = count.coerceAtLeast(0)
        applyBottomInset()
    }

    /**
     * Does nothing without a WebView or when the builder returns null for this depth and width.
     */
    private fun applyBottomInset() {
        val web = webView ?: return
        val script = BottomMenuInsetScript.INSTANCE.buildInsetScript(depth, web.width) ?: return
        web.evaluateJavascript(script, null)
    }

    /**
     * Needs the activity to implement PositionProvider; a hidden fragment reports 0 so the page
     * removes its inset.
     */
    fun updateDepth() {
        val provider = activity as? PositionProvider ?: return
        onDepthChanged(if (isHidden) 0 else provider.getBottomOverlapPx())
    }

    /**
     * 注入网络拦截JavaScript代码
     */
    fun injectNetworkLog(web: WebView?) {
        // Launches on the view lifecycle, so it does nothing if the view doesn't exist, and the
        // coroutine is cancelled with the view.
        runCatching {
            if (isPerfLogEnabled() && web != null) {
                viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch { injectNetworkLogScript(web) }
            }
        }
    }

    /**
     * Starts at construction time and is updated on each pull-to-refresh.
     */
    var lastRefreshAt = System.currentTimeMillis()
        private set

    /**
     * Guards against a detached fragment or a finishing activity, where requireActivity would
     * throw or the change would be lost.
     */
    fun setOrientationSafely(orientation: Int) {
        if (!isAdded || requireActivity().isFinishing) return
        requireActivity().requestedOrientation = orientation
    }

    fun markReload() {
        reloadFlag = true
    }

    fun showIfDebug(view: View) {
        view.visibility = if (VzanSPUtils.isDebugWebRecent) View.VISIBLE else View.GONE
    }

    /**
     * Clears the cache-switching state, then stops and reloads the current page. The spinner is
     * closed after 500 ms whether or not the reload has finished.
     */
    override fun onRefresh() {
        super<RefreshEventListener>.onRefresh()
        cacheHelper.setSwitching(false)
        lastRefreshAt = System.currentTimeMillis()
        webView?.stopLoading()
        webView?.reload()
        lifecycleScope.launch {
            delay(500L)
            refreshLayout()?.finishRefresh()
        }
    }

    override fun onRefreshResult(data: Any?) {
        super<RefreshEventListener>.onRefreshResult(data)
        refreshLayout()?.closeHeaderOrFooter()
    }

    /**
     * An external refresh request always goes through toRefresh, which rebuilds cookies instead of
     * just reloading.
     */
    override fun onUIRefresh(tag: Any) {
        super<Refreshable>.onUIRefresh(tag)
        val url = webViewModel.pathCache
        logDebug("onUIRefresh tag = $tag url = $url")
        toRefresh()
    }

    /**
     * Drops the page's stored Authorization item, then reloads through loadUrl so cookies are
     * rewritten; an empty pathCache does nothing.
     */
    fun toRefresh() {
        logDebug("toRefresh url = ${webViewModel.pathCache}")
        LogUtils.message("======toRefresh=====11==" + webViewModel.pathCache)
        if (!webViewModel.pathCache.isNullOrEmpty()) {
            webView?.evaluateJavascript("localStorage.removeItem('Authorization');", null)
            LogUtils.message("======toRefresh=====33==" + webViewModel.pathCache)
            loadUrl(webViewModel.pathCache)
        }
    }

    /**
     * For example, errorType 3, errorDomain "net" and errorCode null give "错误码：3\n net \n null";
     * the code is also kept in errorParam.
     */
    fun showError(errorType: Int, errorDomain: String, errorCode: String?) {
        errorBinding.errorMessage.text = ("错误码：" + errorType + "\n "
                + errorDomain + " \n "
                + errorCode)
        errorParam = errorCode
    }

    fun showLogoutDialog() {
        MessageDialog.showMessage(
            requireActivity(),
            "提示",
            getString(R.string.you_are_sure_to_log_out_),
            "确定",
            "取消",
            { IntentUtils.logout(requireActivity()) },
            { }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        logDebug("onCreateView url = ${webViewModel.pathCache}")
        logTime("onCreateView 开始")
        // The base view is wrapped in a FrameLayout with the perf button on top, and a tag on the
        // base view marks it as wrapped. If onCreateView runs again with the same tagged view, the
        // existing container is returned. Otherwise both views are detached from any old parent
        // first, since adding a view that already has a parent throws.
        val baseView = super.onCreateView(inflater, container, savedInstanceState)
        // 已经处理过，直接返回
        if (baseView.getTag(R.id.base_webview_root_view) != null && baseView.parent is ViewGroup) {
            return baseView.parent as View
        }

        // 防止多次 add 导致闪退
        (baseView.parent as? ViewGroup)?.removeView(baseView)
        (errorTextView.parent as? ViewGroup)?.removeView(errorTextView)

        val container = FrameLayout(requireContext())
        container.addView(baseView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        container.addView(errorTextView)

        baseView.setTag(R.id.base_webview_root_view, "is init page")
        logTime("onCreateView 结束")
        return container
    }

    /**
     * Log files are closed only if created, so no empty file is made during teardown.
     */
    override fun onDestroy() {
        viewClient.release()
        chromeClient.release()
        if (perfLogFile.isInitialized()) {
            perfLogFile.value.close()
        }
        if (networkLogFile.isInitialized()) {
            networkLogFile.value.close()
        }
        super.onDestroy()
    }

    /**
     * Pauses or resumes the page first, then recomputes the inset, which is 0 while hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        applyHidden(hidden)
        updateDepth()
    }

    /**
     * The callback runs first so it sees a live WebView. The guard, load job, chrome client,
     * layout listener and depth are reset before super, and the bus is unregistered afterwards.
     * The WebView is stopped, emptied and destroyed last, and nulled so that later null-safe calls
     * become no-ops.
     */
    override fun onDestroyView() {
        runCatching { destroyCallback?.invoke("view_destroyed") }
        domainGuard()?.reset()
        loadJob?.cancel()
        logDebug("onDestroyView url = ${webViewModel.pathCache}")
        chromeClient.detachChromeClient()
        webView?.removeOnLayoutChangeListener(layoutChangeListener)
        depth = 0
        super.onDestroyView()
        historyUrl = null
        BusRegistry.unregister(this)
        webView?.stopLoading()
        webView?.removeAllViews()
        webView?.destroy()
        webView = null
    }

    override fun onPause() {
        pauseWebView()
        super.onPause()
        // Logging happens after the page is paused, so it does not delay the pause.
        logDebug("onPause url = ${webViewModel.pathCache}")
    }

    override fun onResume() {

        super.onResume()
        logDebug("onResume url = ${webViewModel.pathCache}")
        ViewUtils.setVisible(errorTextView, isPerfLogEnabled())
        // Runs after the perf button visibility is re-synced, followed by the inset update.
        resumeWebView()
        updateDepth()
    }

    /** 最近打开的订单确认页，从易宝支付页返回时回到此页 */
    private var checkOrderUrl: String? = null

    /** 当前页面所在域名 */
    var pageHost: String? = null
        /**
         * Written only through setPageHost.
         */
        private set

    /**
     * A false flag leaves any earlier order URL in place instead of clearing it.
     */
    fun setCheckOrderPage(url: String?, isCheckOrderPage: Boolean) {
        if (isCheckOrderPage) checkOrderUrl = url
    }

    fun setPageHost(host: String) {
        pageHost = host
    }

    /**
     * Reloads the remembered order page, if there is one, through loadUrl, so guards and cookies
     * apply.
     */
    fun onYiBaoPayBack() {
        checkOrderUrl?.let { loadUrl(it) }
    }

    /** 页面内容已可见：重绘 WebView，避免停留在白屏 */
    fun onPageVisible() {
        // Only schedules a redraw; the page is not reloaded.
        webView?.postInvalidate()
    }

    fun resumeChromeClient() {
        chromeClient.resumeClient()
    }

    // 处理微信、支付宝回调并转发给 H5
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(JSONException::class)
    open fun onMessageEvent(event: MessageEvent<Any>) {
        // Runs on the main thread. Each branch builds a JSON message with type "miniAppBackToApp"
        // and evaluates it in the page; a null webView only loses the message, and the payment log
        // records whether it was sent.
        when (event.code) {
            // Event data is dispatched by its WeChat SDK response type; null data returns early
            // and other types are ignored.
            655361 -> {
                val data = event.data ?: return
                when (data) {
                    is WXLaunchMiniProgram.Resp -> {
                        LogUtils.message("miniApp res ===========data==$data")
                        val launchMiniProResp = data
                        // Only this response type is forwarded; its extMsg and the stored order id
                        // go into the message.
                        if (launchMiniProResp.type == 19) {
                            val extMsg = launchMiniProResp.extMsg
                            val jsonObject = JSONObject()
                            jsonObject.put("type", "miniAppBackToApp")
                            jsonObject.put("params", extMsg)
                            jsonObject.put("orderId", WebViewConfig.orderId)
                            // JSONObject.quote turns the JSON text into a JavaScript string
                            // literal, so the page receives it as a string argument.
                            val url = jsonObject.toString()
                            AppPaymentLog.logH5Dispatch(
                                provider = "wechat",
                                flow = "mini_program",
                                receiver = "tbs",
                                dispatched = webView != null,
                                legacyOrderId = WebViewConfig.orderId
                            )
                            webView?.evaluateJavascript(
                                "javascript:__VzanAppChannelMessage(" + JSONObject.quote(url) + ")",
                                null
                            )
                        }
                    }

                    is WXOpenBusinessView.Resp -> {
                        // Posted as a coroutine, so the page gets this message after the current
                        // event finishes; no order id is included.
                        lifecycleScope.launch {
                            val jsonObject = JSONObject()
                            jsonObject.put("type", "miniAppBackToApp")
                            jsonObject.put("params", data.extMsg)
                            webView?.evaluateJavascript(
                                "javascript:__VzanAppChannelMessage(" + JSONObject.quote(jsonObject.toString()) + ")",
                                null
                            )
                        }
                    }

                    is PayResp -> {
                        // Only this response type is forwarded.
                        if (data.type == 5) {
                            val jsonObject = JSONObject()
                            jsonObject.put("type", "miniAppBackToApp")
                            val info = JSONObject()
                            // Error codes -2 and -1 show their own toasts and other codes show
                            // none; payStatus is sent in every case.
                            when (data.errCode) {
                                -2 -> ToastUtil.m("取消支付")
                                -1 -> ToastUtil.m("支付错误:" + data.errStr)
                            }
                            info.put("payStatus", data.errCode)
                            jsonObject.put("params", info)
                            LogUtils.message("====params=jsonObject.toString()=$jsonObject")
                            AppPaymentLog.logH5Dispatch(
                                provider = "wechat",
                                flow = "native",
                                receiver = "tbs",
                                dispatched = webView != null,
                                legacyOrderId = WebViewConfig.orderId
                            )
                            webView?.evaluateJavascript(
                                "javascript:__VzanAppChannelMessage('$jsonObject')",
                                null
                            )
                        }
                    }
                }
            }

            // Only String data is forwarded, placed under "backfromalipay" together with the
            // stored order id.
            655362 -> {
                val data = event.data ?: return
                if (data is String) {
                    val jsonObject = JSONObject()
                    val info = JSONObject()
                    info.put("backfromalipay", data)
                    jsonObject.put("type", "miniAppBackToApp")
                    jsonObject.put("params", info)
                    jsonObject.put("orderId", WebViewConfig.orderId)
                    val url = jsonObject.toString()
                    AppPaymentLog.logH5Dispatch(
                        provider = "alipay",
                        flow = "mini_program",
                        receiver = "tbs",
                        dispatched = webView != null,
                        legacyOrderId = WebViewConfig.orderId
                    )
                    webView?.evaluateJavascript(
                        "javascript:__VzanAppChannelMessage(" + JSONObject.quote(url) + ")",
                        null
                    )
                }
            }
        }
    }


    /**
     * Handles an account switch and releases the model's token exactly once on every path: at once
     * when there is no activity or the fragment is no longer attached, and otherwise when the
     * launched job completes, even if it is cancelled or fails.
     */
    private inner class AccountSwitchCollector(
        private val scope: CoroutineScope
    ) : FlowCollector<CookieBean> {
        override suspend fun emit(value: CookieBean) {
            val model = webViewModel
            val hostActivity = activity
            if (hostActivity == null) {
                model.releaseCurrentToken()
                return
            }
            // Runs only while the fragment is attached and the activity is alive; otherwise the
            // token is released below.
            if (isAdded && !isDetached && !hostActivity.isFinishing && !hostActivity.isDestroyed) {
                // The page's stored Authorization is cleared only when a HomeActivity is on the
                // stack; failures are ignored.
                if (ActivityStackManager.findActivity(HomeActivity::class.java) != null) {
                    // 切账号时清掉 web 的登录态
                    runCatching {
                        webView?.evaluateJavascript("localStorage.removeItem('Authorization');", null)
                    }
                }
                // A snapshot of the current owner; each later step stops if the user id and union
                // id pair has changed, so a switch that has been overtaken does nothing.
                val ownerBeforeHomeStart = VzanSPUtils.getUserId() to VzanSPUtils.getUnionId()
                // Launched in the activity's scope, so the switch can go on after this fragment's
                // view is destroyed.
                hostActivity.lifecycleScope.launch {
                    try {
                        if (!isActive || hostActivity.isFinishing || hostActivity.isDestroyed) {
                            return@launch
                        }
                        if (ownerBeforeHomeStart != (VzanSPUtils.getUserId() to VzanSPUtils.getUnionId())) {
                            return@launch
                        }
                        // First phase: sign out of the ad SDK and clear the account cache on IO.
                        // Any failure here ends the switch before the new account is saved.
                        PangolinLoginUtils.logout()
                        withContext(Dispatchers.IO) {
                            AccountCacheUtils.clearCache(AppContextHolder2.getContext())
                        }
                    } catch (e: CancellationException) {
                        return@launch
                    } catch (e: Exception) {
                        // A failure toast is shown only if the coroutine is still active, the
                        // activity is alive and the owner hasn't changed.
                        if (isActive && !hostActivity.isFinishing && !hostActivity.isDestroyed &&
                            ownerBeforeHomeStart == (VzanSPUtils.getUserId() to VzanSPUtils.getUnionId())
                        ) {
                            ToastUtil.showToast("切换账号失败，请稍后重试")
                        }
                        return@launch
                    }

                    // Second phase: the same liveness and owner checks are repeated, because the
                    // IO work above suspended.
                    try {
                        if (!isActive || hostActivity.isFinishing || hostActivity.isDestroyed) {
                            return@launch
                        }
                        if (ownerBeforeHomeStart != (VzanSPUtils.getUserId() to VzanSPUtils.getUnionId())) {
                            return@launch
                        }
                        // 切换前清空 liveRooms
                        LiveRoomsSwitchUtils.clear()
                        // 先写账号信息，再启动 HomeActivity
                        VzanSPUtils.saveWZANLoginSuccess(value)
                        IntentUtils.startHomeActivityByAccountChanged(hostActivity)
                        // Finishes the old activity only if it is still alive after the new
                        // HomeActivity starts.
                        if (!hostActivity.isFinishing && !hostActivity.isDestroyed) {
                            hostActivity.finish()
                        }
                    } catch (e: CancellationException) {
                        return@launch
                    } catch (e: Exception) {
                        if (isActive && !hostActivity.isFinishing && !hostActivity.isDestroyed &&
                            ownerBeforeHomeStart == (VzanSPUtils.getUserId() to VzanSPUtils.getUnionId())
                        ) {
                            ToastUtil.showToast("切换账号失败，请稍后重试")
                        }
                    }
                }.invokeOnCompletion {
                    // Runs on normal completion, cancellation and failure alike, so the token is
                    // never left held.
                    model.releaseCurrentToken()
                }
                return
            }
            model.releaseCurrentToken()
        }
    }

    /**
     * Any emitted value, true or false, triggers a full toRefresh.
     */
    private inner class RefreshOnToggleCollector : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            toRefresh()
        }
    }

    /**
     * Rebuilds pathCache from rawUrl when the debug switch changes, without loading; the next
     * refresh or load uses it. An empty or null rawUrl leaves pathCache unchanged.
     */
    private inner class DebugUrlCollector : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            webViewModel.rawUrl?.takeIf { it.isNotEmpty() }?.let { base ->
                webViewModel.pathCache = WebViewConfig.replaceAppTpParam(base)
                val debugUrl = WebViewConfig.getDebugStr(webViewModel.pathCache)
                webViewModel.pathCache = debugUrl
            }
        }
    }

    private inner class TopicDialogCollector : FlowCollector<HistoryTopicBean> {
        override suspend fun emit(value: HistoryTopicBean) {
            // A bean without a URL shows no dialog.
            value.url?.let { targetUrl ->
                val dialog = H5TopicInDialog.newInstance(value, targetUrl, LiveRoomsSwitchUtils.getZBId())
                dialog.show(requireActivity().supportFragmentManager, "H5TopicInDialog")
            }
        }
    }

    private inner class SubscribeFlagCollector : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            // true opens the push dialog. false asks for confirmation, and only its second button
            // unsubscribes: it sets subscribeFlag to "0" for the current room, where a blank room
            // id is treated as "0", and saves the setting even when it is null.
            if (value) {
                webViewModel.showPushDialog(requireActivity())
            } else {
                MessageDialog.showStyledMessage(
                    requireActivity(),
                    "提示",
                    "是否要取消接收当前直播间的通知栏推送？",
                    "订阅",
                    "取消订阅",
                    onConfirm = {},
                    onCancel = {
                        val setting = VzanSPUtils.getMsgSetting()
                        val liveRoomId = LiveRoomsSwitchUtils.getZBId().ifBlank { "0" }
                        setting?.liveSubscribe?.forEach { sub ->
                            if (sub.zbId == liveRoomId) {
                                sub.subscribeFlag = "0"
                            }
                        }
                        webViewModel.saveMsgSetting(setting)
                    }
                )
            }
        }
    }

    /**
     * Fetches the script only if no cached copy exists, then repeats the checks after suspending,
     * since perf logging may have been turned off or the WebView replaced meanwhile. Injection is
     * skipped when the domain guard has rules. Each return leaves this method because runCatching
     * is inline, and failures are swallowed.
     */
    private suspend fun injectNetworkLogScript(view: WebView) {
        runCatching {
            if (!isPerfLogEnabled()) return
            // Identity comparison, so a request made for an old WebView never runs on its
            // replacement.
            if (view !== webView) return
            // 脚本只加载一次，之后复用缓存
            var script = networkLogScript
            if (script.isNullOrEmpty()) {
                script = injectNetworkJS()
                networkLogScript = script
            }
            if (!currentCoroutineContext().isActive) return
            if (!isPerfLogEnabled()) return
            if (view !== webView) return
            // Pages under domain rules never receive the network interception script.
            if (domainGuard()?.hasRules() == true) return
            if (!script.isNullOrEmpty()) {
                view.evaluateJavascript(script, null)
            }
        }
    }
}
