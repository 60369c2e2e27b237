/*
 * Hosts the home screen: it owns the bottom menu helper, turns incoming intents and deep-link URIs
 * into H5 topic pages or dialogs, picks the initial live room, and prewarms the Flutter home.
 * handleIntent and onNewIntent feed scheduleDeepLink, which calls handleUri and dispatchH5Type,
 * after a delay when logged in. Logged-in handlers open a page only after
 * viewModel.openAfterRoomSwitch; logged-out handlers save the target in VzanSPUtils so initZbId
 * can replay it later. pendingUri, hasIntentContent, deepLinkJob and zbIdJob are shared by these
 * paths and decide whether initZbId runs a default room switch.
 */
package com.norvovia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.just.agentweb.AgentWeb
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.BusRegistry
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.bean.ApplyWindowInsetsBean
import com.norvovia.databinding.ActivityHomeBinding
import com.norvovia.dialog.H5TopicInDialog
import com.norvovia.flutter.bridge.FlutterBridgeHost
import com.norvovia.flutter.bridge.FlutterBridgeHostDelegate
import com.norvovia.flutter.engine.FlutterEngineManager
import com.norvovia.ui.login.GuidanceActivity
import com.norvovia.ui.web.BaseWebViewFragment
import com.norvovia.ui.web.H5TopicLiveActivity
import com.norvovia.ui.web.PositionProvider
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment
import com.norvovia.ui.web.tbs.H5TopicLiveTbsActivity
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.utils.AppInitUtils
import com.norvovia.utils.ClusterType
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.VersionUpdateUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.HomeViewModel
import com.norvovia.viewmodel.getWxToken
import com.norvovia.viewmodel.loadClusterRooms
import io.flutter.embedding.android.FlutterFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vzan.live.chuan_shan_jia.utils.PangolinOpenGrayUtils
import kotlin.coroutines.cancellation.CancellationException

/**
 * Implements FlutterBridgeHost through flutterBridgeDelegate and PositionProvider through
 * getBottomOverlapPx, both of which defer to members declared near the end of the class.
 */
class HomeActivity : BaseActivity<HomeViewModel, ActivityHomeBinding>(), FlutterBridgeHost,
    PositionProvider {

    /**
     * Set in handleIntent. When true, initZbId skips replaying a saved topic login path, and it
     * does nothing at all while deepLinkJob is still active.
     */
    private var hasIntentContent = false // 是否有 IntentContent
    /**
     * The delayed deep-link dispatch. It is cancelled whenever a newer URI or intent content
     * arrives, so only the latest one is handled.
     */
    private var deepLinkJob: Job? = null
    /**
     * Last URI seen by handleIntent, kept even after intent.data is cleared; onResume checks it to
     * decide whether to read the clipboard.
     */
    private var pendingUri: Uri? = null
    /**
     * Uptime of the previous unhandled back press; a second one within 3000 ms exits.
     */
    private var lastBackPressMs: Long = 0L
    private lateinit var onBackPressedCallback: OnBackPressedCallback
    /**
     * Only one prewarm runs at a time; triggerFlutterPrewarm returns while this job is active.
     */
    private var prewarmJob: Job? = null
    private var attachedRouteKey: String? = null
    /**
     * Elapsed realtime at onCreate, the baseline that recordMenuDraw measures against.
     */
    private var startElapsedMs = 0L
    /**
     * Default room switch started by initZbId; handleIntent cancels it when intent content takes
     * over.
     */
    private var zbIdJob: Job? = null
    /**
     * Menu paths already logged by recordMenuDraw, so each path is logged once per activity
     * instance.
     */
    private val drawnMenuPaths = mutableSetOf<String>()
    /**
     * Mirrors the Flutter home video fullscreen state; read by back handling, focus changes and
     * inset padding.
     */
    private var videoFullscreen = false
    /**
     * System bar behaviour in effect before fullscreen; restored and cleared on exit.
     */
    private var savedSystemBarsBehavior: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        startElapsedMs = SystemClock.elapsedRealtime()
        // 不恢复已保存的状态
        super.onCreate(null)
    }

    override fun initData() {
        // Runs before the collectors below start and returns at once when logged out.
        initZbId()
        // 观察 mLiveRoomInfoFlow 获取直播间信息
        lifecycleScope.launch {
            // Each room info with a shop switch value tries a prewarm, which is ignored if one is
            // already running. It then returns early for the cluster style, the audit-channel case
            // or an empty user id, and otherwise refreshes the gray state.
            LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { dataRoomInfo ->
                dataRoomInfo?.let { safeData ->
                    safeData.mShopSwitch?.let {
                        triggerFlutterPrewarm()
                        LogUtils.print("==========getCacheShopSwitch====6666666=======$it")
                        if (ClusterType.fromValue("2") == ClusterType.STYLE_3) {
                            return@collect
                        }
                        if (VzanSPUtils.isAuditVersion && "".contains(AppInitUtils.UMChannelName)) {
                            return@collect
                        }
                        if (VzanSPUtils.getUserId().isEmpty()) {
                            return@collect
                        }
                        PangolinOpenGrayUtils.refreshGray()
                        LogUtils.print("==============监听直播间id是否改变============$it")
                    }
                }

            }
        }
        //监听订阅直播间返回消息
        lifecycleScope.launch {
            // Shows the push dialog at most once per oneDayMillis per room, rewriting the saved
            // time before the dialog opens. Example: saved yesterday at 10:00 and now today at
            // 10:01 differ by more than a day, so it shows. A blank room id skips the event, and
            // any exception is swallowed.
            viewModel.subscriptionSharedFlow.collect { event ->
                try {
                    val id = LiveRoomsSwitchUtils.getZBId().takeIf { it.isNotBlank() } ?: return@collect
                    val now = System.currentTimeMillis()
                    val needToTxZb = (now - VzanSPUtils.getLiveSubscriptionTime(id)) >=
                        viewModel.oneDayMillis
                    if (needToTxZb) {
                        VzanSPUtils.saveLiveSubscriptionTime(id, System.currentTimeMillis())
                        viewModel.showPushDialog(this@HomeActivity)
                    }
                } catch (exception: Exception) {
                    // 忽略订阅异常
                }
            }
        }
        //监听全局弹窗
        lifecycleScope.launch {
            // Events without a URL are dropped.
            viewModel.historyTopicSharedFlow.collect { event ->
                event.url?.let { url ->
                    H5TopicInDialog.newInstance(event, url)
                        .show(supportFragmentManager, "H5TopicInDialog")
                }
            }

        }

        viewModel.getMsgSetting()
        // 获取微信 Token
        fetchWxToken()


        // The version check waits 500 ms and only runs when getIsShowProtocol is true.
        if (VzanSPUtils.getIsShowProtocol()) {
            lifecycleScope.launch {
                delay(500)
                VersionUpdateUtils.checkHasNewVersion(this, false)
            }
        }

    }

    override fun initView() {
        // Registers for bus events before handling the intent; onDestroy unregisters after super.
        BusRegistry.register(this)
        // The launch intent is handled even when logged out, so deep-link targets are saved for
        // use after login.
        handleIntent(intent)
        // Logged-out users go to the guidance screen, and the back callback is not registered, so
        // default back behaviour applies.
        if (!VzanSPUtils.isLoggedIn()) {
            lifecycleScope.launch {
                IntentUtils.startGuidanceActivity(this@HomeActivity)
                ActivityStackManager.finishActivity(GuidanceActivity::class.java)
            }
            return
        }
        registerBackCallback()
    }

    override fun createViewBinding(): ActivityHomeBinding {
        val homeBinding = ActivityHomeBinding.inflate(layoutInflater)
        // Adds the lazily created menu helper as a lifecycle observer so it receives this
        // activity's lifecycle events.
        lifecycle.addObserver(getBottomMenuHelper())
        return homeBinding
    }

    override fun getViewModelClass(): Class<HomeViewModel> = HomeViewModel::class.java

    fun getCurrentMenuState() = getBottomMenuHelper().currentMenuState()

    /**
     * Reports how far the native bottom menu overlaps content, for PositionProvider callers.
     */
    override fun getBottomOverlapPx(): Int = getBottomMenuHelper().nativeBottomMenuOverlapPx()

    fun isAuditChannelHidden(): Boolean =
        VzanSPUtils.isAuditVersion && "".contains(AppInitUtils.UMChannelName)

    fun initLiveAnchor() {

    }


    /**
     * Takes the intent's URI, or the view model's pending one when the intent has none. It clears
     * intent.data so a later read of this intent no longer sees the URI.
     */
    fun handleIntent(intent: Intent?) {
        val data = intent?.data ?: viewModel.pendingUri
        pendingUri = data
        intent?.data = null
        data?.let { uri ->
            if (IntentUtils.isExternalOpenH5(uri)) {
                // External H5 URIs stay pending in the view model until a handler opens them, so
                // onResume can retry them.
                viewModel.pendingUri = uri
            }
            scheduleDeepLink(uri)
        }
        val type = intent?.getStringExtra("type")
        // Content counts when the URI opens external H5, or when type is live, order or h5 with
        // non-blank content. Example: type "h5" with a content URL carrying zbId=9 gives true;
        // type "live" with blank content gives false.
        hasIntentContent = IntentUtils.isExternalOpenH5(data) ||
            (type in listOf("live", "order", "h5") &&
                    !intent?.getStringExtra("content").isNullOrBlank())
        // Stops any default room switch so it cannot override the room the content needs.
        if (hasIntentContent) zbIdJob?.cancel()

        when (type) {
            "live", "order", "h5" -> {
                // The assertion holds because type only matches these values when intent is
                // non-null.
                val content = intent!!.getStringExtra("content")
                LogUtils.print("======type===content==$content")
                if (content.isNullOrBlank()) return
                // Clearing the saved topic path and the pending URI, and cancelling the deep-link
                // job, lets this content win over an earlier deep link.
                VzanSPUtils.setTopicLoginPath("")
                VzanSPUtils.setTopicLoginPathZbid("")
                viewModel.pendingUri = null
                deepLinkJob?.cancel()
                // 安全解析 zbid - 添加异常保护
                val queryZbid: String? = try {
                    val parsed = content.toUri()
                    parsed.getQueryParameter("zbId")
                        ?: parsed.getQueryParameter("zbid")
                } catch (_: Throwable) {
                    null
                }
                // The path is saved in both branches. When logged in, it opens after switching to
                // queryZbid and openSavedH5Topic then clears it; otherwise initZbId replays it
                // after login.
                if (VzanSPUtils.isLoggedIn()) {
                    VzanSPUtils.saveH5LoginPath(content, queryZbid)
                    viewModel.openAfterRoomSwitch(queryZbid, this)
                    {
                        openSavedH5Topic(content)
                    }
                } else {
                    VzanSPUtils.saveH5LoginPath(content, queryZbid)
                }
            }

        }
    }

    private fun openSavedH5Topic(content:String) {
        IntentUtils.startH5TopicLiveActivity(
            this, content
        )
        // Clears the saved path only if it is still this content, so a newer path saved meanwhile
        // is kept.
        if (VzanSPUtils.getH5LoginPath() == content) {
            VzanSPUtils.saveH5LoginPath("", "")
        }
    }

    /**
     * Cancels any earlier scheduled URI, so of several quick calls only the last is dispatched.
     */
    fun scheduleDeepLink(uri: Uri) {
        deepLinkJob?.cancel()
        if (IntentUtils.isExternalOpenH5(uri)) {
            // External H5 links also stop the view model's topic job so it does not open a page
            // over this one.
            viewModel.cancelTopicJob()
        }
        // When logged out, the URI is handled at once; the handlers then only save its target for
        // later.
        if (!VzanSPUtils.isLoggedIn()) {
            handleUri(uri)
            return
        }
        deepLinkJob = lifecycleScope.launch {
            // Waits DEEP_LINK_DELAY_MS (1200 ms) and skips dispatch if the activity is finishing
            // or destroyed by then.
            delay(DEEP_LINK_DELAY_MS)
            if (!isFinishing && !isDestroyed) {
                handleUri(uri)
            }
        }
    }


    private fun getBottomMenuHelper(): HomeBottomMenuHelper {
        return bottomMenuHelperLazy
    }

    fun fetchWxToken() {
        lifecycleScope.launch {
            viewModel.getWxToken()
        }
    }

    private fun handleUri(uri: Uri) {

        try {
            // Upload failures are swallowed so logging never blocks dispatch.
            LogUploadInfoUtils.uploadInfo(
                7006, "0", 0L, uri.toString()
            )
        } catch (_: Throwable) {
        }
        // Opaque URIs are ignored because Uri.getQueryParameter throws on them.
        if (!uri.isHierarchical) {
            return
        }
        dispatchH5Type(uri)
        LogUtils.print("======scheme=====${uri.host}\n${uri.path}\n${uri.encodedPath}\n${uri.query}\n${uri.getQueryParameter("h5Type")}")
    }

    fun dispatchH5Type(uri: Uri) {
        // Only h5Type 002 (dialog) and 003 (full page) are acted on; any other or missing value
        // does nothing.
        when (uri.getQueryParameter("h5Type")) {
            "002" -> handleH5Type002(uri)
            "003" -> handleTopicPathH5(uri)
        }
    }

    fun handleTopicPathH5(uri: Uri) {
        // Uses the first non-empty h5Path value; with none, the URI is ignored.
        val topicPath = uri.getQueryParameters("h5Path")
            .firstOrNull { it.isNotEmpty() }
            ?: return
        VzanSPUtils.setTopicLoginPath("")
        VzanSPUtils.setTopicLoginPathZbid("")
        // The URI's own zbId wins; otherwise it is read from inside h5Path, and a parse failure
        // gives null.
        val zbid = try {
            uri.getQueryParameter("zbId")?.takeIf { it.isNotEmpty() }
                ?: topicPath.toUri().getQueryParameter("zbId")
        } catch (_: Throwable) {
            null
        }
        // Logged in: switch room, then open the page and clear the saved path and pending URI.
        // Logged out: only the saved path remains for initZbId.
        if (VzanSPUtils.isLoggedIn()) {
            VzanSPUtils.saveH5LoginPath(topicPath, zbid)
            viewModel.openAfterRoomSwitch(zbid, this)
            {
                openH5TopicAndClearPending(topicPath, uri)
            }
        } else {
            VzanSPUtils.saveH5LoginPath(topicPath, zbid)
        }
    }

    fun handleH5Type002(uri: Uri) {
        LogUtils.print("=======h5Type====002==")
        // topicPath may be null here; zbid falls back to an empty string when neither place has a
        // zbId.
        val topicPath = uri.getQueryParameters("topicPath")
            .firstOrNull { it.isNotEmpty() }
        val zbid = try {
            uri.getQueryParameter("zbId")?.takeIf { it.isNotEmpty() }
                ?: topicPath?.toUri()?.getQueryParameter("zbId") ?: ""
        } catch (_: Throwable) {
            null
        }
        // A dialog target replaces any saved H5 or topic login path.
        if (topicPath != null) {
            VzanSPUtils.saveH5LoginPath("", "")
            VzanSPUtils.setTopicLoginPath("")
            VzanSPUtils.setTopicLoginPathZbid("")
        }
        // When logged in without a topicPath, only a toast is shown. When logged out, the topic
        // path and zbid are stored for initZbId's topic branch.
        if (VzanSPUtils.isLoggedIn()) {
            topicPath?.let {
                viewModel.openAfterRoomSwitch(zbid, this)
                {
                    showH5TopicDialog(it, uri)
                }
            } ?: ToastUtil.show("观看url null")
        } else {
            LogUtils.print("=======h5Type====topicPath==$topicPath")
            VzanSPUtils.setTopicLoginPath(topicPath)
            VzanSPUtils.setTopicLoginPathZbid(zbid)
        }
    }

    private fun openH5TopicAndClearPending(topicPath: String, uri: Uri) {
        IntentUtils.startH5TopicLiveActivity(
            this, topicPath
        )
        if (VzanSPUtils.getH5LoginPath() == topicPath) {
            VzanSPUtils.saveH5LoginPath("", "")
        }
        // Clears the pending URI only if it is still this one, so onResume stops rescheduling it.
        if (viewModel.pendingUri == uri) {
            viewModel.pendingUri = null
        }
    }

    private fun showH5TopicDialog(topicPath: String, uri: Uri) {

        LogUtils.print("=======h5Type====topicPath==$topicPath")
        IntentUtils.showH5TopicInDialog(supportFragmentManager, topicPath)
        if (viewModel.pendingUri == uri) viewModel.pendingUri = null
    }

    /**
     * Called from initData, onResume and onNewIntent. Being logged out or having a running switch
     * stops everything. Cluster style loads cluster rooms, and an active topic job or pending
     * content deep link defers. Then a saved topic path, then a saved H5 path, is replayed; only
     * if none applies is the default room switched.
     */
    fun initZbId() {
        if (!VzanSPUtils.isLoggedIn()) return
        // 如果 zbIdJob 正在运行，直接返回，避免重复调用
        if (zbIdJob?.isActive == true) return
        val isAisdOrSubZb = ClusterType.fromValue("2") == ClusterType.STYLE_3
        if (isAisdOrSubZb) {
            viewModel.loadClusterRooms()
        }
        if (viewModel.isTopicJobActive()) return
        // Intent content is still waiting to be dispatched and will pick its room itself.
        if (hasIntentContent && deepLinkJob?.isActive == true) return


        // Topic paths saved while logged out are loaded through loadTopicByLiveUrl with their
        // saved zbid; intent content suppresses this.
        if (!hasIntentContent && VzanSPUtils.getTopicLoginPath()?.isNotEmpty() == true) {
            getBottomMenuHelper().onNewIntent()
            VzanSPUtils.getTopicLoginPath()?.let {
                viewModel.loadTopicByLiveUrl(
                    it,
                    2,
                    VzanSPUtils.getTopicLoginPathZbid(),
                    this
                )
            }
            return
        }

        // A saved H5 path opens after switching to its saved room, and openSavedH5Topic clears it
        // once opened.
        if (VzanSPUtils.getH5LoginPath()?.isNotEmpty() == true) {
            getBottomMenuHelper().onNewIntent()
            val path = VzanSPUtils.getH5LoginPath()

            viewModel.openAfterRoomSwitch(VzanSPUtils.getH5PathZbid(), this) {
                openSavedH5Topic(path!!)
            }
            return
        }
        // Cluster style already started loadClusterRooms above, so there is no default switch.
        if (isAisdOrSubZb) {
            return
        }

        zbIdJob = lifecycleScope.launch {
            getBottomMenuHelper().onNewIntent()
            // Audit builds always switch to room "0"; other builds use the stored room id.
            val rawZbId = if (VzanSPUtils.isAuditVersion) {
                "0"
            }  else {
                LiveRoomsSwitchUtils.getZBId()
            }
            // A switch cancelled for another one is no failure.
            if (LiveRoomsSwitchUtils.doSwitch(rawZbId) == null && isActive) getBottomMenuHelper().onInitialRoomLoadFailed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Nothing below runs when logged out.
        if (!VzanSPUtils.isLoggedIn()) return
        val uri = viewModel.pendingUri
        // A pending URI is rescheduled only if no dispatch or topic job is already running.
        // Otherwise initZbId runs when no room is loaded yet or a saved path is waiting.
        if (uri != null && deepLinkJob?.isActive != true && !viewModel.isTopicJobActive()) {
            scheduleDeepLink(uri)
        } else if (LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value == null ||
            VzanSPUtils.getH5LoginPath()?.isNotEmpty() == true ||
            (!hasIntentContent &&
                VzanSPUtils.getTopicLoginPath()?.isNotEmpty() == true)
        ) {
            initZbId()
        }
        // The clipboard is read unless the last intent URI was an external H5 link.
        if (!IntentUtils.isExternalOpenH5(pendingUri)) {
            IntentUtils.getClipboardData()
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        getBottomMenuHelper().onHostPostResume()
    }

    override fun onFlutterHomeVideoFullscreen(isFullscreen: Boolean) {
        // Repeated calls with the same state are ignored, so savedSystemBarsBehavior is not
        // overwritten with the fullscreen behaviour.
        if (videoFullscreen == isFullscreen) return
        videoFullscreen = isFullscreen
        getBottomMenuHelper().onVideoFullscreenChanged(isFullscreen)

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (isFullscreen) {
            // Saves the current behaviour before switching to swipe-to-show, so exiting can
            // restore it.
            savedSystemBarsBehavior = controller.systemBarsBehavior
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            savedSystemBarsBehavior?.let { controller.systemBarsBehavior = it }
            savedSystemBarsBehavior = null
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
        // Re-requests insets so onApplyWindowInsets recalculates padding for the new state.
        ViewCompat.requestApplyInsets(binding.root)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again whenever focus returns during fullscreen.
        if (hasFocus && videoFullscreen) {
            WindowCompat.getInsetsController(window, window.decorView)
                .hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    fun registerBackCallback() {
        // Enabled from the start; addCallback ties it to this activity's lifecycle, so it is
        // removed on destroy.
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                dispatchBackPress()
            }
        }
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    private fun dispatchBackPress() {
        // Order: fullscreen Flutter video pops its route, then web fragments step back in their
        // own history. Only unhandled presses count towards the double-press exit.
        val fragment = getBottomMenuHelper().currentFragment()
        if (videoFullscreen && fragment is FlutterFragment) {
            fragment.flutterEngine?.navigationChannel?.popRoute()
            return
        }

        val handled = fragment != null && when (fragment) {
            is BaseWebViewFragment<*, *> -> handleAgentWebBackPress(fragment.agentWeb, fragment)
            is BaseTbsWebViewFragment<*, *> -> handleTbsBackPress(fragment.webView, fragment)
            else -> false
        }
        if (handled) return

        val now = SystemClock.uptimeMillis()
        // Example: a press at 10000 ms shows the toast. A press at 12500 ms then exits, while one
        // at 13500 ms shows the toast again and restarts the window.
        if (now - lastBackPressMs < 3000L) {
            ActivityStackManager.exit()
        } else {
            lastBackPressMs = now
            ToastUtil.show(getString(R.string.again_press_exit_app))
        }
    }

    fun handleTbsBackPress(view: WebView?, fragment: BaseTbsWebViewFragment<*, *>?): Boolean {
        if (view != null) {
            // A YiBao pay URL hands the back press to the fragment instead of going back in
            // history.
            if (WebViewConfig.isYiBaoPayUrl(view.url)) {
                fragment?.onYiBaoPayBack()
                return true
            }
            if (view.canGoBack()) {
                view.goBack()
                return true
            }
        }
        return false
    }

    fun handleAgentWebBackPress(web: AgentWeb?, fragment: BaseWebViewFragment<*, *>?): Boolean {
        if (web != null) {
            val url = web.webCreator?.webView?.url
            if (WebViewConfig.isYiBaoPayUrl(url)) {
                // On a pay URL this steps the web view back and also notifies the fragment.
                web.webCreator?.webView?.goBack()
                fragment?.onYiBaoPayBack()
                return true
            }
            // Otherwise AgentWeb's own back result decides whether the press was handled.
            return web.back()
        }
        return false
    }

    private fun triggerFlutterPrewarm() {
        // Runs only on the native home with a non-blank room id. The room and union id are
        // captured so a prewarm is skipped if either changes before the engine is ready.
        if (!LiveRoomsSwitchUtils.isNativeHome()) return
        if (prewarmJob?.isActive == true) return
        val zbid = LiveRoomsSwitchUtils.getZBId().takeIf { it.isNotBlank() } ?: return
        val unionId = VzanSPUtils.getUnionId()
        val startNanos = SystemClock.elapsedRealtime()
        Log.i(TAG, "flutter_home_prewarm_start roomScoped=${zbid.isNotBlank()}")
        prewarmJob = lifecycleScope.launch {
            try {
                yield()
                // Stops when engine initialization fails or the job was cancelled while waiting.
                if (!FlutterEngineManager.awaitInitialization() || !isActive) return@launch
                yield()
                // 直播间或用户已切换时不再预热
                if (!isFinishing && !isDestroyed &&
                    zbid == LiveRoomsSwitchUtils.getZBId() &&
                    unionId == VzanSPUtils.getUnionId()
                ) {
                    FlutterEngineManager.preloadHome(zbid)
                    val costMs = SystemClock.elapsedRealtime() - startNanos
                    Log.i(TAG, "flutter_home_prewarm_ready elapsedMs=$costMs")
                }
            } catch (_: CancellationException) {
                // 取消时直接结束
            } catch (t: Throwable) {
                // Other failures are only logged, with the elapsed time and exception type.
                val costMs = SystemClock.elapsedRealtime() - startNanos
                Log.w(TAG, "flutter_home_prewarm_failed elapsedMs=$costMs type=${t::class.java.simpleName}")
            }
        }
    }

    fun recordMenuDraw(path: String) {
        if (!VzanSPUtils.isLoggedIn()) return
        // add returns false for a path already recorded, so repeats are skipped; first is true
        // only for the very first path.
        if (!drawnMenuPaths.add(path)) return
        val isFirst = drawnMenuPaths.size == 1
        val costMs = SystemClock.elapsedRealtime() - startElapsedMs
        Log.i(TAG, "menu_draw session=$startElapsedMs path=$path first=$isFirst elapsedMs=$costMs flavor=sampleProd buildType=release")
    }

    override fun onDestroy() {
        // Detaches from the Flutter engine before super.onDestroy.
        attachedRouteKey?.let { FlutterEngineManager.detachHost(it, this) }
        super.onDestroy()
        BusRegistry.unregister(this)
    }

    fun openUnlockRewardPage() {
        // Builds the URL from the domain without its trailing slash, the current room id and a
        // timestamp. An empty domain returns without opening anything.
        val unlockRewardUrl = LiveRoomsSwitchUtils.getDomainUrl().removeSuffix("/")
            .takeIf { it.isNotEmpty() }
            ?.let {
                "$it/live/m/mine/unlockReward?zbid=${LiveRoomsSwitchUtils.getZBId()}&v=${System.currentTimeMillis()}"
            } ?: return

        LogUtils.printTag("Home ==>", "onMessageEvent $unlockRewardUrl")
        if (unlockRewardUrl.isNotBlank()) {
            // Opens in the TBS or the standard web activity, depending on the stored setting.
            if (VzanSPUtils.isWebTbs()) {
                H5TopicLiveTbsActivity.start(this, unlockRewardUrl)
            } else {
                H5TopicLiveActivity.start(this, unlockRewardUrl)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        getBottomMenuHelper().onNewIntent()
        handleIntent(intent)
        // Same condition as onResume's initZbId branch, checked after handleIntent has updated
        // hasIntentContent.
        if (LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value == null ||
            !VzanSPUtils.getH5LoginPath().isNullOrEmpty() ||
            (!hasIntentContent && !VzanSPUtils.getTopicLoginPath().isNullOrEmpty())
        ) {
            initZbId()
        }
    }

    /**
     * Shows the short-play tab, as a change-tab event for the route "ShortPlay" does.
     */
    fun switchToShortPlay() {
        BusRegistry.post(MessageEvent(MessageEvent.POST_MSG_CHANGE_TAB, "ShortPlay"))
    }

    fun homeBindingOf(): ActivityHomeBinding {
        return binding
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent<*>) {
        when (event.code) {
            // Only this event code is handled; all others are ignored.
            655369 -> openUnlockRewardPage()
        }
    }

    companion object {
        /**
         * Delay before a logged-in deep link is dispatched.
         */
        const val DEEP_LINK_DELAY_MS = 1200L
        private const val TAG = "HomeStartup"
        /**
         * Starts the activity with the type and content extras that handleIntent reads.
         */
        fun launch(context: Context, type: String, content: String) {
            context.startActivity(Intent(context, HomeActivity::class.java).apply {
                putExtra("type", type)
                putExtra("content", content)
            })
        }
    }

    private val flutterBridgeDelegate = FlutterBridgeHostDelegate(this) {}

    override fun getFlutterBridgeDelegate(): FlutterBridgeHostDelegate = flutterBridgeDelegate

    /**
     * Created lazily, so the helper is built only when first reached through getBottomMenuHelper.
     */
    private val bottomMenuHelperLazy by lazy { HomeBottomMenuHelper(this) }

    /**
     * The top is never padded. Left, right and bottom follow the system bars except in fullscreen,
     * and the bottom is also 0 while the keyboard shows. Example: a bottom bar inset of 48 with
     * the keyboard visible gives bottom padding 0.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
        // 视频全屏时不保留系统栏内边距
        val l = if (videoFullscreen) 0 else bars.left
        val r = if (videoFullscreen) 0 else bars.right
        val b = if (videoFullscreen || imeVisible) 0 else bars.bottom
        v.setPadding(l, 0, r, b)
        getBottomMenuHelper().onImeVisibilityChanged(imeVisible)
        // Each inset pass is also emitted to the view model's flow, and the insets are returned
        // unconsumed.
        lifecycleScope.launch {
            viewModel.applyInsetsSharedFlow.emit(ApplyWindowInsetsBean(v, insets))
        }
        return insets
    }
}
