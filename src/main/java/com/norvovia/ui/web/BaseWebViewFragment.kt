/*
 * Abstract base fragment that hosts a web page in a GuardedWebView wrapped by AgentWeb, adding
 * pull-to-refresh, JavaScript bridges, cookie setup and lifecycle handling. initData registers the
 * event bus, starts collectors on view-model and debug flows, then calls initWeb and
 * setupRefreshLayout. loadUrl rewrites the URL into webViewModel.pathCache, clears and rebuilds
 * cookies and hands the result to AgentWeb's loader. toRefresh and restartWeb go back through
 * pathCache, either loading in place or destroying and rebuilding the WebView before loading
 * again. WeChat and other payment results arrive as EventBus messages and are passed to the page
 * through __VzanAppChannelMessage. When perf logging is on, the log helpers and extra bridges
 * write to lazily created log files that onDestroy closes.
 */
package com.norvovia.ui.web

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.net.toUri
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebConfig
import com.just.agentweb.DefaultWebClient
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.ScrollBoundaryDecider
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.smtt.sdk.CookieManager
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
import com.norvovia.ui.web.utils.BottomMenuInsetScript
import com.norvovia.ui.web.utils.DomainGuardProvider
import com.norvovia.ui.web.utils.GuardedWebView
import com.norvovia.ui.web.utils.H5CacheServerDataSwitchHelper
import com.norvovia.ui.web.utils.H5CacheUtils
import com.norvovia.ui.web.utils.ScrollCheck
import com.norvovia.ui.web.utils.WebNavigationTrace
import com.norvovia.ui.web.utils.WebViewDomainGuard
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.uploadtool.VZanSDKLogBean
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.BaseWebViewViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import refresh.RefreshEventListener
import refresh.Refreshable
import views.ViewUtils

/**
 * 基础Web容器Fragment
 * 功能：
 * 1. 封装AgentWeb，提供通用Web容器能力
 * 2. 提供SmartRefreshLayout下拉刷新
 * 3. 提供生命周期管理
 *
 * @param VM ViewModel类型
 * @param VB ViewBinding类型
 */
abstract class BaseWebViewFragment<VM : BaseViewModel, VB : ViewBinding> : BaseFragment<VM, VB>(),
    Refreshable,
    RefreshEventListener,
    H5CacheServerDataSwitchHelper.CacheSwitchCallbacks,
    DepthListener {

    // region 基础状态管理
    /** Web初始化时间戳（毫秒） */
    var webInitTime: Long = 0L

    /**
     * Holds the network-logging script text from injectNetworkJS when perf logging is on, and not
     * a page URL; injectNetworkLog reuses it and fetches the script again only while it is null.
     */
    internal var currentUrl: String? = null

    /** AgentWeb实例 */
    var agentWeb: AgentWeb? = null

    /**
     * Replaced by a new GuardedWebView on every initWeb and set to null by destroyWebViewSafely
     * and onDestroyView, so every caller uses safe calls and must expect null between those
     * points.
     */
    var webView: WebView? = null

    /**
     * Bottom overlap in pixels that is passed to the inset script; onDepthChanged keeps it at zero
     * or more, and onDestroyView resets it to 0.
     */
    private var depthLevel = 0
    // end region

    /** 事件回调 */
    var pageEventListener: ((String) -> Unit)? = null

    /**
     * Inflated once with no parent and handed to AgentWeb as the main-frame error view; the same
     * instance outlives WebView rebuilds, which is why initWeb detaches it from its previous
     * parent before reuse.
     */
    val errorPageView: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.web_error_page, null)
    }

    /**
     * Bound to the same error view instance, so showErrorPage and the open-in-browser button act
     * on the view AgentWeb actually shows.
     */
    val errorPageBinding: WebErrorPageBinding by lazy {
        WebErrorPageBinding.bind(errorPageView)
    }

    /**
     * Subclasses return the group AgentWeb fills; initWeb removes all of its children before each
     * build.
     */
    abstract fun getWebContainer(): ViewGroup
    /**
     * May return null, in which case the refresh layout setup and every finishRefresh or
     * closeHeaderOrFooter call are skipped.
     */
    abstract fun getRefreshLayout(): SmartRefreshLayout?
    private var errorUrl: String? = null
    /**
     * 需要重新加载的标记，initWeb 时复位为 false。
     */
    var reloadPending: Boolean = false

    /**
     * Scoped to this fragment, so pathCache, rawUrl, switching and matchUrl survive WebView
     * rebuilds done by toRefresh.
     */
    val webViewModel: BaseWebViewViewModel by lazy {
        ViewModelProvider(this).get(BaseWebViewViewModel::class.java)
    }
    /**
     * Each bridge is created lazily with this fragment and registered by addJavaObject under its
     * JavaScript name; the same instance is registered again on every new WebView.
     */
    val androidInterface: NewAndroidInterface by lazy { NewAndroidInterface(this) }
    /**
     * Passed to AgentWeb as the WebViewClient in initWeb and shared by every rebuilt WebView;
     * onDestroy releases it.
     */
    private val gestureHelper: FragmentWebViewClient by lazy { FragmentWebViewClient(this) }
    val lakalaInterface: LakalaAndroidInterface by lazy { LakalaAndroidInterface(this) }
    val sdkManagerInterface: RewardVideoBridge by lazy { RewardVideoBridge(this) }
    val downloadManagerInterface: DownloadManagerInterface by lazy {
        DownloadManagerInterface(this)
    }
    /**
     * Cancelled at the start of loadUrl, when the domain guard blocks a URL, and in onDestroyView.
     */
    private var refreshJob: Job? = null
    /**
     * Created with no replay buffer, so an emission reaches only collectors that are already
     * subscribed.
     */
    val refreshEventFlow: MutableSharedFlow<Boolean> by lazy { MutableSharedFlow() }
    /**
     * Taken at construction on the monotonic clock; initWeb reports start-up cost against it, so
     * after a rebuild the figure is the time since construction, not since the rebuild.
     */
    val elapsedStartTime = SystemClock.elapsedRealtime()
    /**
     * Kept as a Lazy object rather than a delegate so onDestroy can check isInitialized and the
     * perf log file is created only on first real use.
     */
    val valueSafely = lazy { createPerformanceLogFile(javaClass.simpleName) }
    private val webPerfMetrics: PageTracker by lazy { PageTracker() }
    val perfInterface: PerfInterface by lazy { PerfInterface(this, valueSafely.value) }
    /**
     * Network log file, created the first time networkLogInterface or onDestroy's check needs it;
     * it stays closed off until then.
     */
    private val valueSafely1 = lazy { createNetworkLogFile() }
    val networkLogInterface: NetworkLogBridge by lazy { NetworkLogBridge(this, valueSafely1.value) }

    // 性能统计按钮
    val perfOverlayView: TextView by lazy {
        // Built on first access, which onCreateView triggers; visibility follows isPerfLogEnabled
        // now and is synced again in every onResume.
        val view = createPerfButton(this, valueSafely, valueSafely1, elapsedStartTime)

        if (isPerfLogEnabled()) {
            ViewUtils.setVisible(view, true)
        } else {
            ViewUtils.setVisible(view, false)
        }

        view
    }


    // 下拉刷新帮助类
    val pullRefreshHelper: ScrollCheck by lazy {
        // Both lambdas read webView at call time, so they follow rebuilds; with no WebView
        // canScrollUp is false and the height is 0, and -1 asks whether the page can still scroll
        // toward its top.
        ScrollCheck(
            canScrollUp = { webView?.canScrollVertically(-1) == true },
            contentHeight = { webView?.contentHeight ?: 0 })
    }

    /**
     * Wall-clock time of construction, updated to the current time on each pull-to-refresh in
     * onRefresh.
     */
    var lastRefreshTime: Long = System.currentTimeMillis()
    /**
     * Baseline for logTiming deltas; a message logged 250 ms after construction prints as [250ms].
     */
    private val createdAt: Long = System.currentTimeMillis()

    /** 获取用户代理后缀 */
    protected open fun getUserAgentSuffix(): String = ""

    /**
     * When true, initWeb clears the backgrounds of the WebView, the container and AgentWeb's
     * parent layout, and switches the WebView to software layer rendering.
     */
    protected open fun isTransparentBackground(): Boolean = false

    /**
     * Runtime subclass simple name, used to tag log lines and analytics events.
     */
    protected fun pageName(): String = javaClass.simpleName

    /** 获取现有的域名保护器实例 */
    internal fun getDomainGuard(): WebViewDomainGuard? {
        // Null when webView is null or is not a DomainGuardProvider; callers then skip the guard
        // checks and go on without blocking.
        return (webView as? DomainGuardProvider)?.domainGuard
    }

    /** 返回页面内存会话性能数据 */
    fun perfSnapshot(): Map<String, Any?> {
        // Gives an empty map while perf logging is off, otherwise the tracker's current page data
        // such as pageId and pageSequence.
        return if (isPerfLogEnabled()) webPerfMetrics.toMap() else emptyMap()
    }

    // 添加webLog的参数
    private val webLogParams = WebNavigationTrace()

    /** 公共埋点参数 */
    fun commonParams(): Map<String, Any?> {
        // currentTrace with both arguments null reads the trace without naming a URL; in Kotlin
        // map addition the right side wins, so webView overrides any trace key of that name.
        return webLogParams.currentTrace(null, null) + mapOf("webView" to "agentweb")
    }

    /** 获取指定 URL 的页面性能数据 */
    fun getPerfMetrics(url: String?): Map<String, Any?> {
        return webPerfMetrics.nextPage(url)
    }

    /**
     * 记录 WebView 导航相关的业务埋点，在 [AppAnalytics] 未启用时跳过。
     *
     * @param name 行为事件名。
     * @param url 事件关联的 URL。
     * @param detail 附加的业务明细数据。
     * @param level 日志级别（info, warn, error）。
     * @param isNewPage 是否开启新页面序列。
     */
    fun logWebNavigation(
        name: String, url: String?, detail: Map<String, Any?> = emptyMap(), level: String = "info", isNewPage: Boolean = false
    ) {
        // The whole body is inside runCatching, so failures from the view model, the trace or
        // analytics never reach the caller; isNewPage uses enterPage to start a new sequence,
        // otherwise the current one is reused, both with rawUrl next to the event URL.
        runCatching {
            if (!AppAnalytics.isEnabled()) return@runCatching

            // 获取当前页面的浏览序列
            val trace = if (isNewPage) {
                webLogParams.enterPage(url, webViewModel.rawUrl)
            } else {
                webLogParams.currentTrace(url, webViewModel.rawUrl)
            }

            // Maps join left to right with later keys winning, so entries in detail override both
            // trace fields and the fixed webView, fragment and cache fields.
            AppAnalytics.trackEvent(
                name,
                trace + mapOf(
                    "webView" to "agentweb",
                    "fragment" to pageName(),
                    "h5ResourceCacheEnabled" to H5CacheUtils.enabled
                ) + detail,
                module = "webview",
                level = level
            )
        }
    }


    // region 初始化方法
    /** 页面要求显示（非 "0"）或隐藏（"0"）顶部栏 */
    open fun onUrlReady(url: String?) {}

    // endregion

    fun toOrientation(orientation: Int) {
        // Short-circuiting means requireActivity runs only when attached, so this cannot throw on
        // a detached fragment and never touches a finishing activity.
        if (isAdded && !requireActivity().isFinishing) requireActivity().requestedOrientation = orientation
    }

    /**
     * Works on the AgentWeb of the current build, so initWeb calls it after every rebuild; the
     * perf and network logger bridges are exposed only if perf logging is on at that moment.
     */
    private fun addJavaObject() {
        // 输出调试信息
        logDebug("addJavaObject url = ${webViewModel.pathCache}")

        agentWeb?.jsInterfaceHolder?.addJavaObject("LKLWebObject", lakalaInterface)
        agentWeb?.jsInterfaceHolder?.addJavaObject("android", androidInterface)
        agentWeb?.jsInterfaceHolder?.addJavaObject("sdkManager", sdkManagerInterface)
        agentWeb?.jsInterfaceHolder?.addJavaObject("downloadManager", downloadManagerInterface)
        agentWeb?.jsInterfaceHolder?.addJavaObject("VzanPullRefresh", pullRefreshHelper.jsBridge)
        if (isPerfLogEnabled()) {
            agentWeb?.jsInterfaceHolder?.addJavaObject("PerfInterface", perfInterface)
            agentWeb?.jsInterfaceHolder?.addJavaObject("AndroidNetworkLogger", networkLogInterface)
        }
    }

    /**
     * 刷新页面
     * forceRecreate 为 true 时重建 WebView，否则直接重新加载当前 URL
     * */
    fun toRefresh(forceRecreate: Boolean = true) {

        // 输出调试信息
        logDebug("toRefresh forceRecreate = $forceRecreate url = ${webViewModel.pathCache}")

        // isAdded is checked first so requireActivity is never reached on a detached fragment,
        // where it would throw.
        if (!isAdded || isDetached || requireActivity().isFinishing) {
            LogUtils.e(logTag, "Fragment状态不正确，无法执行刷新操作")
            return
        }
        // Refresh is skipped while the fragment has no view, between onDestroyView and the next
        // onCreateView.
        val view = this.view
        if (view == null) {
            LogUtils.e(logTag, "toRefresh: View 已销毁，跳过刷新")
            return
        }

        // 检查URL是否为空
        val currentWebUrl = webViewModel.pathCache
        // Nothing is loaded for a null or empty pathCache, so a fragment that never loaded a URL
        // ignores refresh requests.
        val isEmpty = currentWebUrl.isNullOrEmpty()
        if (isEmpty) {
            LogUtils.e(logTag, "toRefresh: WebView URL 为空")
            return
        }

        // 记录刷新日志
        LogUtils.e("======toRefresh=====33==${webViewModel.pathCache}")

        /** 清除本地存储中的 Authorization */
        webView?.evaluateJavascript("localStorage.removeItem('Authorization');", null)

        // Rebuild path: the Authorization removal above ran on the old WebView, then a main-thread
        // coroutine checks the fragment state again, tears down, rebuilds and reloads pathCache
        // with forceRecreate true; any exception ends in handleRefreshError's toast.
        if (forceRecreate) {
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    try {
                        if (isAdded && !isDetached && !requireActivity().isFinishing) {
                            destroyWebViewSafely()
                            initWeb()
                            loadUrl(webViewModel.pathCache, forceRecreate)
                        } else {
                            LogUtils.e(logTag, "toRefresh Fragment状态已变化，取消刷新操作")
                        }
                    } catch (e: Exception) {
                        LogUtils.e(logTag, "toRefresh 异常: ${e.message}")
                        handleRefreshError()
                    }
                }
            }
            return
        }
        // Non-forced path keeps the current WebView and goes through loadUrl, which still clears
        // and rebuilds cookies.
        loadUrl(webViewModel.pathCache)
    }

    /**
     * The confirm button runs IntentUtils.logout on the host activity; the cancel button does
     * nothing.
     */
    fun showLogoutDialog() {
        MessageDialog.showMessage(
            requireActivity(),
            "提示",
            getString(R.string.you_are_sure_to_log_out_),
            "确定",
            "取消",
            { IntentUtils.logout(requireActivity()) },
            { })
    }

    // region H5缓存管理
    /** 获取H5缓存帮助类 */
    val cacheSwitchHelper: H5CacheServerDataSwitchHelper by lazy {
        // Resolved once from getCacheHelper on first access, so later changes in what an override
        // would return have no effect.
        getCacheHelper()
    }

    /** 接口数据缓存开关，子类按页面需要覆写 */
    protected open fun getCacheHelper(): H5CacheServerDataSwitchHelper =
        H5CacheServerDataSwitchHelper(useCache = false, allowFirstRefresh = false)

    fun getH5CacheHelper(): H5CacheServerDataSwitchHelper = cacheSwitchHelper

    /** 初始化数据和Web环境 */
    override fun initData() {
        // 输出调试信息
        logDebug("initData url = ${webViewModel.pathCache}")

        logTiming("initData 开始")

        // 注册EventBus
        BusRegistry.register(this)
        // 准备H5缓存（仅首次生效）
        H5CacheUtils.getStorageAsync()

        // 监听Cookie变化：切换到该账号
        viewLifecycleOwner.lifecycleScope.launch { webViewModel.cookieFlow.collect(CookieCollector(this@BaseWebViewFragment, this)) }

        // bindFlow, historyFlow, switchFlow and the debug flow are collected in the fragment's
        // lifecycleScope, which outlives the view; only cookieFlow uses the view lifecycle and
        // stops with the view.
        lifecycleScope.launch { webViewModel.bindFlow.collect(RefreshCollector(this@BaseWebViewFragment)) }

        // 监听H5网址配置调试变化
        lifecycleScope.launch {
            // Each emission reads the debug flag again and applies it;
            // setWebContentsDebuggingEnabled is static, so it affects every WebView in the
            // process.
            LiveRoomsSwitchUtils.mWebDebugFlow.collect {
                WebView.setWebContentsDebuggingEnabled(VzanSPUtils.isDebugWebRecent)
            }
        }

        // A second collector on the same flow; both react to each emission independently of each
        // other.
        lifecycleScope.launch { LiveRoomsSwitchUtils.mWebDebugFlow.collect(UrlConfigCollector(this@BaseWebViewFragment)) }

        lifecycleScope.launch { webViewModel.historyFlow.collect(TopicDialogCollector(this@BaseWebViewFragment)) }

        lifecycleScope.launch { webViewModel.switchFlow.collect(SubscribeDialogCollector(this@BaseWebViewFragment)) }


        // Fetches the network script once and caches it in currentUrl so injectNetworkLog can
        // reuse it later.
        if (isPerfLogEnabled()) {
            lifecycleScope.launch {
                currentUrl = injectNetworkJS()
            }
        }

        // 初始化Web环境
        initWeb()
        // The refresh layout is wired only here, not again on rebuilds; its callbacks read webView
        // at call time, so they still follow the newest WebView.
        setupRefreshLayout()
        logTiming("initData 结束")
    }

    /**
     * 按当前深度注入底部内边距脚本。
     */
    private fun applyPageZoom() {
        // The script depends on depthLevel and the WebView's current width, which is 0 before the
        // first layout; a null script means nothing is injected, and the layout listener re-runs
        // this once the width changes.
        val currentWebView = webView ?: return

        val script = BottomMenuInsetScript.INSTANCE.buildInsetScript(depthLevel, currentWebView.width)
        if (script != null) {
            currentWebView.evaluateJavascript(script, null)
        }
    }

    /**
     * Visible only while the debug-web flag is set, otherwise GONE so the view takes no space.
     */
    fun applyDebugVisibility(view: View) {
        view.visibility = when {
            VzanSPUtils.isDebugWebRecent -> View.VISIBLE
            else -> View.GONE
        }
    }


    /** 监听布局变化，宽度改变时重新注入内边距脚本 */
    private val layoutChangeListener = View.OnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
        if (right - left != oldRight - oldLeft) {
            // Only width changes matter: left 0 and right 1080 against oldLeft 0 and oldRight 720
            // compares 1080 with 720 and re-injects, while a height change or a move that keeps
            // the width does nothing.
            updateZoomFromActivity()
        }
    }


    /**
     * 深度事件处理
     * */
    override fun onDepthChanged(depth: Int) {
        // Negative depths are clamped, so -12 becomes 0, and the inset script is applied again
        // straight away.
        depthLevel = depth.coerceAtLeast(0)
        applyPageZoom()
    }


    fun resetNavigator() {
        // Resumes the chrome client's delegate, the counterpart of destroyDelegate used in
        // teardown.
        navigator.resumeDelegate()
    }

    /**
     * The WebChromeClient given to AgentWeb; one instance spans all rebuilds, with destroyDelegate
     * on teardown and cleanupDelegate in onDestroy.
     */
    private val navigator = FragmentChromeClient(this)

    fun showErrorPage(errorCode: Int, errorMsg: String, failingUrl: String?) {
        // The failing URL is stored so the error page's open-in-browser button, wired in initWeb,
        // can pass it to openExternalUrl.
        errorPageBinding.errorMessage.text = "错误码：${errorCode}\n $errorMsg \n $failingUrl"
        errorUrl = failingUrl
    }

    // endregion

    /**
     * 域名保护回调注册
     * 当域名校验拦截时，统一停止页面加载态并输出结构化埋点。
     */
    private fun registerDomainGuardCallbacks() {
        // Runs in initWeb right after each GuardedWebView is created, since each new view has its
        // own guard; on a block the first callback clears switching, stops the refresh animation
        // and zeroes webInitTime, and the second logs the URL with its invalid fields as a warn
        // event.
        getDomainGuard()?.let { guard ->
            guard.configure(javaClass.simpleName, {
                refreshJob?.cancel()
                webViewModel.switching = false
                getRefreshLayout()?.finishRefresh()
                webInitTime = 0L
            }, { url, invalidFields ->
                logWebNavigation("webview.url.blocked", url, invalidFields, "warn")
            })
        }
    }

    /** 统一时间戳日志入口 */
    fun logTimingMessage(message: String) {
        logTiming(message)
    }

    override fun onUIRefresh(tag: Any) {
        // Runs the Refreshable default first, then calls toRefresh with its default, which always
        // rebuilds the WebView.
        super<Refreshable>.onUIRefresh(tag)

        // 输出调试信息
        val url = webViewModel.pathCache
        logDebug("onUIRefresh tag = $tag url = $url")

        LogUtils.e("=====onUIRefresh >>> toRefresh")
        toRefresh()
    }

    /** 安全销毁WebView */
    fun destroyWebViewSafely() {
        // 输出调试信息
        logDebug("destroyWebViewSafely url = ${webViewModel.pathCache}")
        // The chrome client delegate and the layout listener are released before the WebView
        // itself is torn down.
        navigator.destroyDelegate()
        webView?.removeOnLayoutChangeListener(layoutChangeListener)
        LogUtils.e("=======initWeb====destroyWebViewSafely====${this@BaseWebViewFragment}")
        try {
            // AgentWeb's lifecycle teardown runs first; each raw WebView step has its own try, so
            // a failure in stopLoading or removeAllViews still lets destroy run.
            agentWeb?.webLifeCycle?.onDestroy()
            webView?.let { safeWebView ->
                try {
                    safeWebView.stopLoading()
                } catch (e: Exception) {
                }
                try {
                    //移除所有子视图
                    safeWebView.removeAllViews()
                } catch (e: Exception) {
                }
                try {
                    safeWebView.destroy()
                } catch (e: Exception) {
                    try {
                        // 防止销毁过程中出现异常
                        LogUtils.e(logTag, "销毁WebView失败: " + e.message)
                    } catch (ex: Exception) {
                        // 防止销毁过程中出现异常
                        LogUtils.e(logTag, "销毁WebView过程中出错: " + ex.message)
                        // 强制销毁
                        try {
                            safeWebView.destroy()
                        } catch (finalEx: Exception) {
                            LogUtils.e(logTag, "强制销毁WebView失败: " + finalEx.message)
                        }
                    }
                }
            }
            // Both fields are set to null on the normal path and on the exception path alike, so
            // initWeb starts from empty references either way.
            webView = null
            agentWeb = null
        } catch (e: Exception) {
            // 防止销毁过程中出现异常
            LogUtils.e(logTag, "destroyWebViewSafely 异常: ${e.message}")
            webView = null
            agentWeb = null
        }
    }

    /**
     * 标记需要重新加载
     */
    fun markReloadPending() {
        reloadPending = true
    }

    /**
     * Web日志回调
     */
    open fun onWebLog(log: String) {
    }

    /**
     * EventBus消息处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageEvent(event: MessageEvent<Any?>) {
        // Codes other than these two are ignored; each branch sends a JSON message of type
        // miniAppBackToApp to the page's __VzanAppChannelMessage, and with no agentWeb the call is
        // skipped while the payment log still records agentWeb != null as false.
        when (event.code) {
            655361 -> {
                /**-------------------------------------微信回调处理------------------------------------------*/
                event.data?.let { data ->
                    when (data) {
                        is WXLaunchMiniProgram.Resp -> {
                            LogUtils.e("miniApp res ===========data==${data}")
                            // Only mini-program responses of type 19 are forwarded; extMsg becomes
                            // params and the stored WebViewConfig.orderId is attached.
                            if (data.type == 19) {
                                val extMsg = data.extMsg
                                val jsonObject = JSONObject()
                                jsonObject.put("type", "miniAppBackToApp")
                                jsonObject.put("params", extMsg)
                                jsonObject.put("orderId", WebViewConfig.orderId)
                                val params = jsonObject.toString()
                                AppPaymentLog.logH5Dispatch("wechat", "mini_program", "agentweb", agentWeb != null, WebViewConfig.orderId)
                                agentWeb?.jsAccessEntrace?.quickCallJs("__VzanAppChannelMessage", params)
                            }
                        }

                        is WXOpenBusinessView.Resp -> {
                            // Unlike the other branches, this one posts from a coroutine, sends no
                            // orderId and writes no payment log.
                            lifecycleScope.launch {
                                val jsonObject = JSONObject()
                                jsonObject.put("type", "miniAppBackToApp")
                                jsonObject.put("params", data.extMsg)
                                agentWeb?.jsAccessEntrace?.quickCallJs("__VzanAppChannelMessage", jsonObject.toString())
                            }
                        }

                        is PayResp -> {
                            val resp = data
                            // Only pay responses of type 5 are forwarded; -2 and -1 also show a
                            // toast, and every errCode, including success, reaches the page as
                            // params.payStatus, as in params {payStatus: -2}.
                            if (resp.type == 5) {

                                val jsonObject = JSONObject()
                                jsonObject.put("type", "miniAppBackToApp")
                                val bodyJsonObject = JSONObject()

                                when (resp.errCode) {
                                    -2 -> ToastUtil.show("取消支付")
                                    -1 -> ToastUtil.show("支付错误:${resp.errStr}")
                                }
                                bodyJsonObject.put("payStatus", resp.errCode)
                                jsonObject.put("params", bodyJsonObject)
                                LogUtils.e("====params=jsonObject.toString()=$jsonObject")
                                AppPaymentLog.logH5Dispatch("wechat", "native", "agentweb", agentWeb != null, WebViewConfig.orderId)
                                agentWeb?.jsAccessEntrace?.quickCallJs("__VzanAppChannelMessage", jsonObject.toString())

                            }
                        }

                    }
                }
            }

            655362 -> {
                event.data?.let { data ->
                    if (data is String) {
                        // Non-string payloads are ignored; the string goes to the page as
                        // params.backfromalipay together with orderId.
                        val jsonObject = JSONObject()
                        val bodyJsonObject = JSONObject()
                        bodyJsonObject.put("backfromalipay", data)
                        jsonObject.put("type", "miniAppBackToApp")
                        jsonObject.put("params", bodyJsonObject)
                        jsonObject.put("orderId", WebViewConfig.orderId)
                        val params = jsonObject.toString()
                        AppPaymentLog.logH5Dispatch("alipay", "mini_program", "agentweb", agentWeb != null, WebViewConfig.orderId)
                        agentWeb?.jsAccessEntrace?.quickCallJs("__VzanAppChannelMessage", params)
                    }

                }
            }
        }
    }

    // region 生命周期方法
    /** 页面可见性变化回调 */
    open fun onVisibilityChanged(visible: Boolean) {
        // onHiddenChanged passes the hidden flag here, so true pauses the WebView and false
        // resumes it; overrides should keep that meaning.
        if (visible) {
            webView?.onPause()
        } else {
            webView?.onResume()
        }
    }

    open fun pauseWebView() {
        webView?.onPause()
    }

    open fun resumeWebView() {
        // resumeTimers acts on every WebView in the process and runs even when hidden, while
        // onResume is skipped so a hidden fragment's WebView stays paused.
        webView?.resumeTimers()
        if (!isHidden) {
            webView?.onResume()
        }
    }

    override fun onPause() {
        // The WebView is paused before the superclass onPause runs.
        pauseWebView()
        super.onPause()

        // 输出调试信息
        logDebug("onPause url = ${webViewModel.pathCache}")
    }

    override fun onResume() {
        super.onResume()
        logDebug("onResume url = ${webViewModel.pathCache}")
        // 页面恢复时：同步性能窗口按钮的显隐状态
        ViewUtils.setVisible(perfOverlayView, isPerfLogEnabled())
        // After resuming, the bottom inset is recomputed from the activity, since the overlap may
        // have changed while paused.
        resumeWebView()
        updateZoomFromActivity()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Passes hidden, not visible; updateZoomFromActivity then uses depth 0 for a hidden
        // fragment.
        onVisibilityChanged(hidden)
        updateZoomFromActivity()
    }
    // end region

    open fun onTitleChanged(title: String) {
    }

    /**页面初始化完成回调*/
    protected open fun onWebViewInit() {}

    // 刷新结果回调
    override fun onRefreshResult(event: Any?) {
        super<RefreshEventListener>.onRefreshResult(event)
        // Ends any header or footer animation once the default result handling has run.
        getRefreshLayout()?.closeHeaderOrFooter()
    }

    private val logTag: String = "Web===>"

    open fun onPageFinished(view: WebView?, url: String?) {
        // Pushes the scroll helper's state for the finished URL into the page, then ends any
        // pull-to-refresh animation.
        view?.evaluateJavascript(pullRefreshHelper.describeState(url), null)
        getRefreshLayout()?.finishRefresh() // 页面加载完成后完成刷新
    }

    open fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Resets the helper's per-navigation state, and the spinner is stopped as soon as a new
        // navigation begins rather than at page finish.
        pullRefreshHelper.onNavigationStart(url)
        getRefreshLayout()?.finishRefresh()
    }

    @SuppressLint("UnsafeImplicitIntentLaunch")
    fun openExternalUrl(url: String) {
        try {
            // A parse or launch failure, such as ActivityNotFoundException when no app can handle
            // the intent, is caught and logged as an error event instead of crashing.
            val uri = url.toUri()
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
            logWebNavigation(
                "webview.external.launch",
                url,
                mapOf("entry" to "openLinkInBrowser", "result" to "handed_off")
            )
        } catch (ex: Exception) {
            logWebNavigation(
                "webview.external.launch",
                url,
                mapOf(
                    "entry" to "openLinkInBrowser",
                    "result" to "failed",
                    "exceptionClass" to ex.javaClass.name
                ),
                level = "error"
            )
        }
    }


    /**
     * 分两次（立即与延迟 100ms）强制刷新 Fragment 根视图、WebView 父视图和 WebView。
     */
    fun scheduleWebViewRefresh() {
        // The parent is captured now; view, parent and WebView are refreshed on the next posted
        // frame and again 100 ms later, and nothing is posted when webView is null.
        val fragmentView = webView?.parent as? View
        webView?.post {
            refreshViewTree(view)
            refreshViewTree(fragmentView)
            refreshViewTree(webView)
        }
        webView?.postDelayed({
            refreshViewTree(view)
            refreshViewTree(fragmentView)
            refreshViewTree(webView)
        }, 100)
    }

    /**
     * 处理刷新过程中的异常情况
     */
    private fun handleRefreshError() {
        // Shows a toast only while still attached; it runs from toRefresh's catch, so its own
        // errors are logged rather than rethrown.
        try {
            if (isAdded && !isDetached && !requireActivity().isFinishing) {
                // 使用ToastUtil显示错误信息
                ToastUtil.show("刷新失败，请重试")
            }
        } catch (e: Exception) {
            // 防止在处理错误时再次抛出异常
            LogUtils.e(logTag, "handleRefreshError 异常: ${e.message}")
        }
    }

    /**
     * 单个视图强制重绘的通用级联操作工具函数。
     */
    private fun refreshViewTree(view: View?) {
        // Insets, layout and two kinds of invalidation are requested in that order, and a null
        // view skips every step.
        view?.requestApplyInsets()
        view?.requestLayout()
        view?.invalidate()
        view?.postInvalidateOnAnimation()
    }

    override fun onDestroyView() {
        runCatching {
            // The listener is told first inside runCatching, so a throwing listener cannot stop
            // the teardown below.
            pageEventListener?.invoke("view_destroyed")
        }
        // The guard reset must come before webView is set to null, because getDomainGuard reads
        // the guard through webView.
        getDomainGuard()?.reset()
        refreshJob?.cancel()

        // 输出日志
        logDebug("onDestroyView url = ${webViewModel.pathCache}")
        webView?.removeOnLayoutChangeListener(layoutChangeListener)
        depthLevel = 0
        LogUtils.d(logTag, "onDestroyView")
        navigator.destroyDelegate()
        // 注销EventBus
        BusRegistry.unregister(this)
        // As in destroyWebViewSafely, AgentWeb's lifecycle teardown runs before the raw destroy
        // call.
        agentWeb?.webLifeCycle?.onDestroy()
        webView?.destroy()
        webView = null
        // The superclass runs last, after all WebView teardown.
        super.onDestroyView()
    }

    // 刷新封装
    private fun setupRefreshLayout() {
        // Load-more is blocked both by flag and by the boundary decider; refresh needs a
        // non-detail URL and ScrollCheck's consent together.
        getRefreshLayout()?.let { layout ->
            layout.setEnableLoadMore(false)
            layout.setEnableRefresh(true)
            layout.setScrollBoundaryDecider(object : ScrollBoundaryDecider {
                override fun canLoadMore(content: View): Boolean = false

                override fun canRefresh(content: View): Boolean {
                    // 详情页不允许下拉刷新
                    return !ShortVideoRoutes.isDetailUrl(webView?.url) && pullRefreshHelper.canRefresh()
                }
            })
            // Pull gestures trigger onRefresh, a plain reload, not the WebView rebuild done by
            // toRefresh.
            layout.setOnRefreshListener { onRefresh() }
        }
    }

    override fun onRefresh() {
        // Clears the cache switching flag, records the refresh time and reloads the page in place;
        // the animation is forced closed after 500 ms even if the page has not finished.
        super<RefreshEventListener>.onRefresh()
        cacheSwitchHelper.setSwitching(false)
        lastRefreshTime = System.currentTimeMillis()
        webView?.stopLoading()
        webView?.reload()
        lifecycleScope.launch {
            delay(500)
            getRefreshLayout()?.finishRefresh() // 强制结束刷新动画
        }
    }

    /**重新加载URL*/
    fun restartWeb(url: String?) {
        // A blocked URL returns before any logging or change to pathCache; otherwise pathCache is
        // replaced and toRefresh rebuilds the WebView and loads it through loadUrl.
        getDomainGuard()?.let { guard ->
            if (guard.checkNavigation(url, "restartWeb")) return
        }
        logWebNavigation("webview.load.request", url, mapOf("entry" to "restartWeb", "result" to "requested"))
        logDebug("restartWeb url = $url")
        webViewModel.pathCache = url
        toRefresh()
    }

    /**
     * Called from loadUrl with the final rewritten URL, before cookies are cleared and set.
     */
    protected open fun onLoadUrlStarted(url: String) {}

    /** 最近打开的订单确认页，从易宝支付页返回时回到此页 */
    private var checkOrderUrl: String? = null

    /** 当前页面所在域名 */
    var pageHost: String? = null
        private set

    /**
     * Stores only when the flag is true; a false call leaves the last stored order page unchanged.
     */
    fun setCheckOrderPage(url: String?, isCheckOrderPage: Boolean) {
        if (isCheckOrderPage) checkOrderUrl = url
    }

    fun setPageHost(host: String) {
        pageHost = host
    }

    /**
     * Loads the last stored order page through loadUrl and does nothing if none was stored.
     */
    fun onYiBaoPayBack() {
        checkOrderUrl?.let { loadUrl(it) }
    }

    /**
     * 初始化WebView和AgentWeb
     * 同时记录WebView初始化时间
     */
    protected fun initWeb() {
        // 输出调试信息
        logDebug("initWeb url = ${webViewModel.pathCache}")

        logTiming("initWeb 开始")

        LogUtils.e("=======initWeb========${this@BaseWebViewFragment}")

        // 记录Web初始化开始时间
        webInitTime = System.currentTimeMillis()
        // webInitTime is the wall-clock start of this build; the domain guard's block callback
        // sets it back to 0.
        reloadPending = false
        val tag = logTag
        LogUtils.d(tag, "initWeb")
        // 开启Chrome调试（根据SP配置）
        WebView.setWebContentsDebuggingEnabled(VzanSPUtils.isDebugWebRecent)

        val createStartMs = System.currentTimeMillis()
        // A fresh GuardedWebView is made on the activity each time; toRefresh destroys the
        // previous one before calling this.
        webView = GuardedWebView(requireActivity())
        // 监听布局变化
        webView?.addOnLayoutChangeListener(layoutChangeListener)
        // Has to follow the assignment above, because getDomainGuard reads the guard from the new
        // webView.
        registerDomainGuardCallbacks()
        // ACTION_DOWN resets the scroll helper's top state; returning false lets the WebView
        // handle the touch as usual.
        webView?.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                pullRefreshHelper.resetTopState()
            }
            false
        }
        webView?.let {
            // Software layer rendering is used only for transparent pages; other pages use no
            // layer.
            if (isTransparentBackground()) {
                it.setBackgroundColor(Color.TRANSPARENT)
                it.setBackgroundResource(android.R.color.transparent)
                it.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            } else {
                it.setLayerType(View.LAYER_TYPE_NONE, null)
            }
        }
        LogUtils.d(tag, "create webview >>> ${System.currentTimeMillis() - createStartMs} ms, $webView")

        // 设置WebView自定义User-Agent
        val webSettings: WebSettings? = webView?.settings
        // 缓存系统 Chrome 版本号
        VZanSDKLogBean.cacheSystemChromeVersion(webSettings?.userAgentString)
        // The suffix is appended before the shared UA part, so the final string is system UA, then
        // the page suffix, then WebViewConfig.webUA. The system version is cached before
        // either is added.
        webSettings?.userAgentString = webSettings?.userAgentString + getUserAgentSuffix()
        webSettings?.userAgentString =
            webSettings?.userAgentString + WebViewConfig.webUA
        // DOM storage backs the localStorage call in toRefresh and pages' own storage.
        webSettings?.javaScriptEnabled = true
        webSettings?.domStorageEnabled = true // localStorage
        webSettings?.mediaPlaybackRequiresUserGesture = false // 允许自动播放
        webSettings?.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings?.defaultTextEncodingName = "UTF-8"

        // 先移除errorPageView从父视图中的引用，确保它可以被添加到AgentWeb中
        val parent = errorPageView.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(errorPageView)
        }

        // The container is emptied before AgentWeb attaches, so the previous WebView's tree does
        // not stay next to the new one.
        getWebContainer().removeAllViews()
        if (isTransparentBackground()) {
            getWebContainer().setBackgroundColor(Color.TRANSPARENT)
        }
        // AgentWeb wraps the prepared WebView with the shared chrome and web clients, the reused
        // error view, strict security checks and the ASK mode for opening other apps.
        agentWeb = AgentWeb.with(this).setAgentWebParent(
            getWebContainer(), LinearLayout.LayoutParams(-1, -1)
        ).closeIndicator().setWebChromeClient(navigator).setWebViewClient(gestureHelper).setMainFrameErrorView(errorPageView)
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK).setWebView(webView)
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK).interceptUnkownUrl().createAgentWeb().get()
        // Applied after creation because AgentWeb adds its own parent layout, which needs its
        // background cleared too.
        if (isTransparentBackground()) {
            agentWeb?.webCreator?.webParentLayout?.setBackgroundColor(Color.TRANSPARENT)
            agentWeb?.webCreator?.webView?.apply {
                setBackgroundColor(Color.TRANSPARENT)
                setBackgroundResource(android.R.color.transparent)
            }
        }


        /**
         * 尽早注入 jsInterface
         */
        runCatching { addJavaObject() }.onFailure {
            // fallback：延迟到 post 再执行
            agentWeb?.webCreator?.webView?.post { addJavaObject() }
        }

        // Wide viewport with overview mode fits pages to the screen width; zoom works by gesture
        // without on-screen controls, and text stays at 100 percent.
        webView?.settings?.let {
            // 设置网页适配屏幕
            it.useWideViewPort = true
            it.loadWithOverviewMode = true
            it.setSupportZoom(true)
            it.builtInZoomControls = true
            it.displayZoomControls = false
            it.textZoom = 100
            it.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        }
        // Set again on each build; a click with no stored errorUrl does nothing.
        errorPageBinding.openInBrowser.setOnClickListener {
            LogUtils.e("=========mErrorPageViewBinding=========")
            errorUrl?.let { url ->
                openExternalUrl(url)
            }
        }
        /**完成初始化*/
        onWebViewInit()

        // Measured from construction, so a fragment made at elapsed 1000 ms and built at 1350 ms
        // logs 350 ms.
        if (isPerfLogEnabled()) {
            perfInterface.logDebug("${javaClass.simpleName} 页面初始化耗时：${SystemClock.elapsedRealtime() - elapsedStartTime} ms")
            LogUtils.d(
                "Perf===>", "${javaClass.simpleName} 页面启动耗时：${SystemClock.elapsedRealtime() - elapsedStartTime} ms"
            )
        }

        logTiming("initWeb 结束")
    }

    @SuppressLint("WebViewApiAvailability")
    private fun setCookies(url: String?, isLoadUrl: Boolean = false) {
        // loadUrl clears all cookies before calling this, so the whole set for the URL is rebuilt
        // here.
        if (url.isNullOrEmpty()) {
            return
        }
        val prefix: String? = VzanSPUtils.getKey()

        // A non-empty matchUrl takes precedence over the stored id here and in the app_ cookie
        // below.
        val encryId: String? =
            if (!webViewModel.matchUrl.isNullOrEmpty()) webViewModel.matchUrl else VzanSPUtils.getEncryId()
        // A URL with no host gives an empty host, which yields Domain=. in the cookies.
        val host: String = Uri.parse(url).host ?: ""
        // Gives key=id;Domain=.host;path=/;expires=-1, and String.format writes a null prefix or
        // id as the text null.
        val cookie1: String = String.format("%s=%s;Domain=.%s;path=/;expires=-1", prefix, encryId, host)

        // 设置域名
        val cookie2: String = String.format("Domain=.%s", host)

        AgentWebConfig.syncCookie(url, cookie1)
        AgentWebConfig.syncCookie(url, cookie2)
        AgentWebConfig.syncCookie(url, "path=/")
        AgentWebConfig.syncCookie(url, "expires=-1")
        // 设置代理商id
        if (webViewModel.matchUrl.isNullOrEmpty() && !VzanSPUtils.getAgentEncryId().isNullOrEmpty()) {
            // Three cases: the agent id when there is no matchUrl, matchUrl when it is set, or
            // else an empty value.
            AgentWebConfig.syncCookie(
                url, "app_" + VzanSPUtils.getKey() + "=" + VzanSPUtils.getAgentEncryId()
            )
        } else if (!webViewModel.matchUrl.isNullOrEmpty()) {
            AgentWebConfig.syncCookie(
                url, "app_" + VzanSPUtils.getKey() + "=" + webViewModel.matchUrl
            )
        } else {
            AgentWebConfig.syncCookie(url, "app_" + VzanSPUtils.getKey() + "=")
        }

        // Read back only for debug output and the debug upload below.
        val cookie: String? = CookieManager.getInstance().getCookie(url)
        // Cookie 内容仅在调试模式输出
        if (VzanSPUtils.isDebugWebRecent) {
            LogUtils.e(
                logTag, "updateCookie: $cookie"
            )
        }

        // Uploaded only in debug mode, and any failure of the upload is swallowed.
        try {
            // 调试模式才上传 Cookie 日志
            if (VzanSPUtils.isDebugWebRecent) {
                LogUploadInfoUtils.uploadInfo(
                    7002, "0", 0L, "&event=updateCookie" + "&updateCookie=" + cookie + "&url=" + url
                )
            }
        } catch (e: Exception) {
        }

        // 设置微信参数
        AgentWebConfig.syncCookie(url, "wxappid=YOUR_WECHAT_APP_ID")
        AgentWebConfig.syncCookie(url, "packagename=" + AppContextHolder2.getContext().packageName)
        AgentWebConfig.syncCookie(url, "appname=demoapp")
        // 同步自定义cookie
        if (VzanSPUtils.isDebugWebRecent) {
            LogUtils.e(
                logTag, "同步自定义cookie11: " + VzanSPUtils.customCookiesFlow.value
            )
        }
        // Custom cookies with an empty key or a null or empty value are skipped; the rest are
        // written with path=/.
        for (customCookie in VzanSPUtils.customCookiesFlow.value) {
            if (customCookie.key.isNotEmpty() && !customCookie.value.isNullOrEmpty()) {
                AgentWebConfig.syncCookie(
                    url, customCookie.key + "=" + customCookie.value + ";path=/"
                )
                if (VzanSPUtils.isDebugWebRecent) {
                    LogUtils.e(
                        logTag, "同步自定义cookie: " + customCookie.key + "=" + customCookie.value
                    )
                }
            }
        }

        AgentWebConfig.syncCookie(
            url, "app_zbid=" + VzanSPUtils.getH5ZbId()
        )
        AgentWebConfig.syncCookie(
            url, "app_token=" + VzanSPUtils.getH5Token()
        )
        // 记录 Cookie 快照
        val shouldLogDetail = isLoadUrl && VzanSPUtils.isDebugWebRecent
        // Only loadUrl calls take a snapshot; the tracked event's text holds just the URL and UA
        // because it is captured before the id and cookie lines are appended, and the fuller text
        // is uploaded only in debug mode.
        if (isLoadUrl) {
            val logEnabled = AppAnalytics.isEnabled()
            if (logEnabled || shouldLogDetail) {
                runCatching {
                    val logSB = StringBuilder()
                    logSB.append("[url = $url]\n")
                    logSB.append("[UA = ${webView?.settings?.userAgentString}]\n")
                    // 上传埋点
                    runCatching {
                        AppAnalytics.trackEvent(
                            "webview.cookies.set",
                            mapOf(
                                "webView" to "agentweb",
                                "fragment" to javaClass.simpleName,
                                "method" to "setCookies",
                                "result" to "snapshot",
                                "logSB" to logSB.toString()
                            ),
                            module = "webview",
                            summary = "setCookies · agentweb"
                        )
                    }
                    logSB.append("[AgentEncryId1 = ${VzanSPUtils.getAgentEncryId()}]\n")
                    logSB.append("[AgentEncryId2 = ${webViewModel.matchUrl}]\n")
                    logSB.append("[CookiesByUrl = ${AgentWebConfig.getCookiesByUrl(url)}]\n")
                    logSB.append("[CookiesByHost = ${AgentWebConfig.getCookiesByUrl(Uri.parse(url).host ?: "")}]\n")
                    // 仅调试模式上传日志
                    if (shouldLogDetail) {
                        LogUploadInfoUtils.uploadInfo(
                            7001, "0", 0L, "&event=setCookies $logSB"
                        )
                        logDebug("setCookies info = $logSB")
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless perf logging is on, and stripBase64Images may return null to drop a
     * message; logcat gets at most 8192 chars, so a 10000-char message is cut to 8192, while the
     * file gets it whole with the page name.
     */
    fun logDebug(message: String) {
        runCatching {
            if (isPerfLogEnabled()) {
                stripBase64Images(message)?.let {
                    LogUtils.d(logTag, "WebLogOutputD ${it.take(8192)}")
                    valueSafely.value.logD("${pageName()} $it")
                }
            }
        }
    }


    open fun shouldOverrideUrl(view: WebView, request: WebResourceRequest?): Boolean = false

    /**
     * 加载 URL 的核心入口方法。
     *
     * @param url 目标加载地址。
     * @param forceRecreate 是否为重建 WebView 后发起的加载。
     */
    @SuppressLint("WebViewApiAvailability")
    fun loadUrl(url: String?, forceRecreate: Boolean = false) {
        // 域名防护校验
        getDomainGuard()?.let { guard ->
            if (guard.checkNavigation(url, "loadUrl")) return
        }

        logDebug("loadUrl url = $url forceRecreate = $forceRecreate")

        logTiming("loadUrl 开始 $url")
        // Stops any pending refresh work before a new load begins.
        refreshJob?.cancel()
        LogUtils.e(logTag, "=====loadUrl=fragment==$this")
        // resetState runs only when not switching, so a switch in progress keeps its view-model
        // state.
        if (!webViewModel.switching) {
            webViewModel.resetState()
        }
        // 保留原始 URL
        if (url != null && !url.contains("debug=")) webViewModel.rawUrl = url
        // All later steps use pathCache, which gets the app tp rewrite and then the debug string;
        // rawUrl keeps the caller's URL unless it contains debug=.
        webViewModel.pathCache = WebViewConfig.replaceAppTpParam(url)

        webViewModel.pathCache = WebViewConfig.getDebugStr(webViewModel.pathCache)
        webViewModel.pathCache?.let { onLoadUrlStarted(it) }
        // Every cookie is cleared before setCookies rebuilds them; a failure in setCookies is
        // swallowed and loading still goes on.
        AgentWebConfig.removeAllCookies()
        runCatching { setCookies(webViewModel.pathCache, true) }
        LogUtils.i("SonicFragment", "[loadUrl] start, url=${webViewModel.pathCache}")
        LogUtils.i("SonicFragment", "[loadUrl] Sonic Session 已创建并绑定 WebView")

        // 记录本次发起请求的关键状态
        logWebNavigation(
            "webview.load.request", webViewModel.pathCache, mapOf(
                "entry" to "loadUrl",
                "result" to "requested",
                "webViewAvailable" to (agentWeb != null),
                "forceRecreate" to forceRecreate
            )
        )
        // pageId and pageSequence form the network collection key, so 3 and 7 give 3:7:loadUrl;
        // fromUrl and targetUrl are cut to 2048 and 4096 chars for the log.
        runCatching {
            if (isPerfLogEnabled()) {
                val perf = perfSnapshot()
                val pageId = perf["pageId"]
                val pageSeq = perf["pageSequence"]
                val fromUrl = (perf["currentUrl"] as? String)?.take(2048)
                val targetUrl = webViewModel.pathCache?.take(4096)
                logDebug("loadUrl pageId = $pageId pageSequence = $pageSeq fromUrl = $fromUrl url = $targetUrl")
                collectWebViewNetwork(
                    webViewModel.pathCache,
                    valueSafely,
                    "${pageName()} loadUrl",
                    "${perf["pageId"]}:${perf["pageSequence"]}:loadUrl"
                )
            }
        }

        // With no agentWeb nothing loads, though cookies and logs above have already run.
        agentWeb?.urlLoader?.loadUrl(webViewModel.pathCache)
        logTiming("loadUrl 结束 ${webViewModel.pathCache}")

        if (isPerfLogEnabled()) {
            // Tied to the view lifecycle so the loop stops with the view; scripts go in at 3, 6
            // and so on up to 30 seconds, ending early once perf logging is turned off.
            viewLifecycleOwner.lifecycleScope.launch {
                val script = injectPerformanceJS()
                // 每 3 秒注入一次性能脚本，最多 10 次
                repeat(10) {
                    delay(3000)
                    if (!isPerfLogEnabled()) return@launch
                    if (!script.isNullOrEmpty()) {
                        webView?.evaluateJavascript(script, null)
                    }
                }
            }
        }
    }

    /**
     * Same filtering, truncation and file write as logDebug, at error level.
     */
    fun logError(message: String) {
        runCatching {
            if (isPerfLogEnabled()) {
                stripBase64Images(message)?.let {
                    LogUtils.e(logTag, "WebLogOutputE ${it.take(8192)}")
                    valueSafely.value.logE("${pageName()} $it")
                }
            }
        }
    }

    // region Logging Helpers
    fun logInfo(message: String) {
        // Same filtering, truncation and file write as logDebug, at info level.
        runCatching {
            if (isPerfLogEnabled()) {
                stripBase64Images(message)?.let {
                    LogUtils.i(logTag, "WebLogOutputI ${it.take(8192)}")
                    valueSafely.value.logI("${pageName()} $it")
                }
            }
        }
    }

    /**
     * Same filtering, truncation and file write as logDebug, at verbose level.
     */
    fun logVerbose(message: String) {
        runCatching {
            if (isPerfLogEnabled()) {
                stripBase64Images(message)?.let {
                    LogUtils.v(logTag, "WebLogOutputV ${it.take(8192)}")
                    valueSafely.value.logV("${pageName()} $it")
                }
            }
        }
    }

    /**
     * Only activities that implement PositionProvider affect the inset; a hidden fragment uses
     * depth 0 so it drops its inset.
     */
    private fun updateZoomFromActivity() {
        val activity = activity
        val provider = activity as? PositionProvider ?: return
        val depth = if (isHidden) 0 else provider.getBottomOverlapPx()
        onDepthChanged(depth)
    }

    /**
     * Same filtering, truncation and file write as logDebug, at warn level.
     */
    fun logWarn(message: String) {
        runCatching {
            if (isPerfLogEnabled()) {
                stripBase64Images(message)?.let {
                    LogUtils.w(logTag, "WebLogOutputW ${it.take(8192)}")
                    valueSafely.value.logW("${pageName()} $it")
                }
            }
        }
    }

    // 性能标记
    fun logTiming(message: String) {
        // The tag includes hashCode so several instances of one subclass can be told apart in the
        // log.
        val delta = System.currentTimeMillis() - createdAt
        val fragTag = "${javaClass.simpleName}@${hashCode()}"
        LogUtils.d("WebTime ==>", "[${fragTag}][${delta}ms] $message")
    }

    /**
     * 在视图生命周期内异步注入网络日志脚本。
     *
     * @param view 目标 WebView。
     */
    fun injectNetworkLog(view: WebView?) {
        // Runs in the current view lifecycle's scope, so nothing runs without a view; the cached
        // script in currentUrl is preferred over fetching it again.
        runCatching {
            if (isPerfLogEnabled() && view != null) {
                viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch {
                    val script = currentUrl ?: injectNetworkJS()
                    if (!script.isNullOrEmpty()) {
                        view.evaluateJavascript(script, null)
                    }
                }
            }
        }
    }

    // endregion

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // 输出调试信息
        logDebug("onCreateView url = ${webViewModel.pathCache}")

        logTiming("onCreateView 开始")

        LogUtils.d("onCreateView")


        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // 根视图已被包装过时直接返回外层容器
        val existingWrapper = if (rootView.getTag(R.id.base_webview_root_view) != null) rootView.parent as? ViewGroup else null
        // Returning the existing wrapper keeps the perf overlay from being added a second time.
        if (existingWrapper != null) {
            return existingWrapper
        }

        (rootView.parent as? ViewGroup)?.removeView(rootView)
        // 确保 perfOverlayView 与旧父布局解除关联
        (perfOverlayView.parent as? ViewGroup)?.removeView(perfOverlayView)

        // Wraps the base root and the perf overlay in a FrameLayout so the overlay sits above the
        // content; the tag below marks the root as wrapped.
        val rootViewGroup = FrameLayout(requireContext())
        rootViewGroup.addView(rootView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        rootViewGroup.addView(perfOverlayView)
        rootView.setTag(R.id.base_webview_root_view, "is init page")
        logTiming("onCreateView 结束")
        return rootViewGroup
    }

    override fun onDestroy() {
        // Releases the shared clients, then closes each log file only if it was created, so no
        // file is made just to be closed.
        gestureHelper.release()
        navigator.cleanupDelegate()
        // 关闭日志文件
        if (valueSafely.isInitialized()) valueSafely.value.close()
        if (valueSafely1.isInitialized()) valueSafely1.value.close()
        super.onDestroy()
    }

}
