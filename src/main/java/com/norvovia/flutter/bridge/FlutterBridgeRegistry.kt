/*
 * Keeps one MethodChannel handler per Flutter engine ID and carries calls both ways between native
 * code and Dart. attach builds a BridgeHandler on the engine's binary messenger and stores it in a
 * concurrent map, disposing any earlier handler for the same ID. bindHost then gives that handler
 * a weakly held host that serves Dart's requests; unbindHost and detach undo these steps.
 * Native-to-Dart pushes such as navigation, session snapshots, preloads and log flushes look up
 * the handler by ID and invoke channel methods on the main thread. Dart-to-native calls arrive in
 * onMethodCall, which answers each one through its Result, sometimes only after a host callback
 * fires.
 */
package com.norvovia.flutter.bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.vellevik.lib_base.logging.AppAnalytics
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ShareUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.flutter.model.FlutterBootstrapContext
import com.norvovia.flutter.model.FlutterNativePageRequest
import com.norvovia.flutter.model.FlutterNavigationRequest
import com.norvovia.flutter.model.FlutterPageSpec
import com.norvovia.flutter.model.NativeRequestContext
import com.norvovia.flutter.platform.ShortVideoWechat
import com.norvovia.utils.DeviceOsUtils
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Native Platform Bridge 注册表。
 *
 * 统一入口：[attach] 挂载 → [bindHost] 绑定宿主 → 宿主消失时 [unbindHost]。
 * 所有外部路由请求通过 [navigate] 发起。
 * 线程调度统一：全部在 handler 内部通过 [runOnMainThread] 保证主线程执行。
 */
object FlutterBridgeRegistry {

    /**
     * The Dart side must open a channel with exactly this name. With any other name, its calls
     * never reach onMethodCall and native pushes are never received.
     */
    const val CHANNEL_NAME = "com.norvovia.customapp/native_bridge/v1"

    /**
     * Some of these names are pushed to Dart (agentBound, navigate, sessionChanged, preloadHome,
     * preloadSortListHome) and the rest are matched in onMethodCall. Several handled methods are
     * matched by inline literals instead of constants.
     */
    private const val METHOD_AGENT_BOUND = "agentBound"
    private const val METHOD_CLOSE = "close"
    private const val METHOD_DO_SHARE_URL_2_WECHAT = "doShareUrl2WeChat"
    private const val METHOD_GET_BOOTSTRAP_CONTEXT = "getBootstrapContext"
    private const val METHOD_GET_HOME_COMPONENT_CAPABILITIES = "getHomeComponentCapabilities"
    private const val METHOD_GET_QUICK_SWITCH_ROOMS = "getQuickSwitchRooms"
    private const val METHOD_GET_REQUEST_CONTEXT = "getRequestContext"
    private const val METHOD_GOODS_DETAIL_CONTENT_READY = "goodsDetailContentReady"
    private const val METHOD_HOME_MEMBER_REGISTER = "homeMemberRegister"
    private const val METHOD_HOME_TOPIC_SUBSCRIBE = "homeTopicSubscribe"
    private const val METHOD_IS_CAN_SHARE_WECHAT = "isCanShareWeChat"
    private const val METHOD_NAVIGATE = "navigate"
    private const val METHOD_OPEN_NATIVE_PAGE = "openNativePage"
    private const val METHOD_PRELOAD_HOME = "preloadHome"
    private const val METHOD_PRELOAD_SORT_LIST_HOME = "preloadSortListHome"
    private const val METHOD_REQUEST_LOGIN = "requestLogin"
    private const val METHOD_SESSION_CHANGED = "sessionChanged"
    private const val METHOD_SWITCH_QUICK_SWITCH_ROOM = "switchQuickSwitchRoom"

    /**
     * Keyed by engine ID. The map may be read from any thread, and its iteration stays weakly
     * consistent, so it does not throw if attach or detach runs at the same time.
     */
    private val handlers = ConcurrentHashMap<String, BridgeHandler>()
    /**
     * Posts to the main looper. Channel invocations and deferred Result replies go through it by
     * way of runOnMainThread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 确保 block 在主线程执行。如果当前已在主线程，直接执行；否则 post 到主线程。
     */
    private fun runOnMainThread(block: () -> Unit) {
        // On the main thread the block runs inline, before the caller continues. From any other
        // thread it is posted, so the caller returns before the channel call happens.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    /**
     * 注册一个 Bridge Handler 并设置 MethodChannel 监听。
     * pageSpec 记录路由语义，bootstrapProvider/requestContextProvider 提供运行期上下文快照。
     */
    fun attach(
        engineId: String,
        engine: FlutterEngine,
        pageSpec: FlutterPageSpec,
        bootstrapProvider: () -> FlutterBootstrapContext,
        requestContextProvider: () -> NativeRequestContext
    ) {
        // The old handler is disposed before the new one registers. setMethodCallHandler(null)
        // clears whatever handler is set for this channel name on the messenger, so disposing
        // after registering on the same engine would wipe out the new registration.
        handlers.remove(engineId)?.dispose()

        val channel = MethodChannel(
            engine.dartExecutor.binaryMessenger,
            CHANNEL_NAME
        )
        // The new handler starts with no host, so bindHost must be called again after every
        // attach.
        val handler = BridgeHandler(engineId, channel, pageSpec, bootstrapProvider, requestContextProvider)
        handler.register()
        handlers[engineId] = handler
    }

    /**
     * 绑定 Host 实例，Bridge 内部使用 WeakReference 持有。
     */
    fun bindHost(engineId: String, host: FlutterBridgeHost?) {
        // Holding the host through a WeakReference keeps this process-wide object from keeping the
        // host alive. The call does nothing when no handler exists for the ID, so a bindHost made
        // before attach is lost.
        handlers[engineId]?.hostRef = if (host != null) WeakReference(host) else null
    }

    /**
     * 清理 Bridge Handler。
     */
    fun detach(engineId: String) {
        // After detach, the navigate and notify calls for this ID return false until attach runs
        // again.
        handlers.remove(engineId)?.dispose()
    }

    @VisibleForTesting
    internal fun hasHandler(engineId: String): Boolean = handlers.containsKey(engineId)

    /**
     * toMap takes a snapshot of the handlers, and every engine is then asked in parallel. Each
     * engine maps to Dart's reply map, or to null on a timeout, an error or a non-map reply.
     */
    suspend fun flushAppLogs(): Map<String, Any?> = coroutineScope {
        val results = handlers.toMap()
            .map { (engineId, handler) -> async { engineId to handler.flushLogs() } }
            .awaitAll()
            .toMap()
        // An engine counts as complete only if it replied with a map whose "available" is not
        // false and whose "pending" and "dropped" are numbers equal to 0. For example, {"pending":
        // 0, "dropped": 2} fails, and so does a reply with no "pending" key. With no engines
        // attached, all() over an empty set gives true.
        val complete = results.values.all { engineResult ->
            engineResult != null &&
                engineResult["available"] != false &&
                (engineResult["pending"] as? Number)?.toInt() == 0 &&
                (engineResult["dropped"] as? Number)?.toLong() == 0L
        }
        mapOf("flutterComplete" to complete, "engines" to results)
    }

    /**
     * 通过 BridgeHandler 向指定 Engine 发起路由请求。
     */
    fun navigate(engineId: String, request: FlutterNavigationRequest): Boolean {
        // Returning true means only that the request was dispatched, not that Dart handled the
        // route.
        val handler = handlers[engineId] ?: return false
        handler.navigate(request.location())
        return true
    }

    /**
     * 向指定 Engine 推送登录 Agent 绑定完成事件。
     * Engine 未连接或引擎已释放时返回 false，不主动创建或复活页面。
     */
    fun notifyAgentBound(engineId: String): Boolean {
        val handler = handlers[engineId] ?: return false
        handler.notifyAgentBound()
        return true
    }

    /** Broadcast the agent binding to all attached engines. */
    fun notifyAgentBoundToAll() {
        // Each key is looked up again, so an engine detached mid-loop is skipped and its false
        // result is ignored.
        handlers.keys.forEach(::notifyAgentBound)
    }

    /** Broadcast saved live-room changes to active room-sensitive Flutter engines. */
    fun notifyCachedRoomConfigurationChanged() {
        // Only engines whose ID has this prefix and whose route is home or sortlist are refreshed.
        // The empty override sends the provider's snapshot unchanged.
        handlers.forEach { (key, handler) ->
            if (key.startsWith("flutter_fragment_") &&
                (handler.pageSpec.route == "/home" || handler.pageSpec.route == "/sortlist")
            ) {
                handler.notifySessionChanged("")
            }
        }
    }

    /**
     * 向指定 Engine 推送最新会话快照。
     */
    fun notifySessionChanged(engineId: String, zbIdOverride: String = ""): Boolean {
        val handler = handlers[engineId] ?: return false
        handler.notifySessionChanged(zbIdOverride)
        return true
    }

    /** Push a session refresh to the home and personal engines. */
    fun notifyTopNavigationChanged() {
        // Filters on the route from pageSpec, whatever the engine ID is.
        handlers.values
            .filter { it.pageSpec.route == "/home" || it.pageSpec.route == "/personal" }
            .forEach { it.notifySessionChanged("") }
    }

    /** Push an authorization-complete hint to all attached Flutter engines. */
    fun notifyWechatAuthorizationCompleted() {
        // Every attached engine gets the snapshot, and the reason field tells Dart why it was
        // sent.
        handlers.values.forEach { handler ->
            handler.notifySessionChanged(
                zbIdOverride = "",
                reason = "wechatAuthorization"
            )
        }
    }

    /**
     * 通知主页 Flutter Engine 预加载。
     */
    fun preloadHome(engineId: String, routeZbId: String = ""): Boolean {
        val handler = handlers[engineId] ?: return false
        handler.preloadHome(routeZbId)
        return true
    }

    fun preloadSortListHome(engineId: String, routeZbId: String = ""): Boolean {
        val handler = handlers[engineId] ?: return false
        handler.preloadSortListHome(routeZbId)
        return true
    }

    /**
     * 解绑 Host 引用。可选传入期望的 host 做防误清：
     * 仅当当前绑定的 host 与 expectedHost 相等时才清除。
     */
    fun unbindHost(engineId: String, expectedHost: FlutterBridgeHost? = null) {
        // Equality is checked with equals. If the host has already been collected, current is
        // null, so a non-null expectedHost leaves the empty reference in place, and readers treat
        // that the same as having no host.
        handlers[engineId]?.let { handler ->
            val current = handler.hostRef?.get()
            if (expectedHost == null || current == expectedHost) {
                handler.hostRef = null
            }
        }
    }

    /**
     * Serves one engine. The two providers are called on every request or push, so each reply
     * carries a fresh snapshot rather than one captured at attach time.
     */
    class BridgeHandler(
        val engineId: String,
        val channel: MethodChannel,
        val pageSpec: FlutterPageSpec,
        private val bootstrapProvider: () -> FlutterBootstrapContext,
        private val requestContextProvider: () -> NativeRequestContext
    ) : MethodChannel.MethodCallHandler {

        /**
         * When this is null or its referent is cleared, host-dependent calls fall back to
         * defaults, skip the host, or reply false, null or "unsupported".
         */
        var hostRef: WeakReference<FlutterBridgeHost>? = null

        fun register() {
            channel.setMethodCallHandler(this)
        }

        /**
         * Clears this handler's registration on the channel and drops the host, so Dart calls made
         * after this are no longer served here.
         */
        fun dispose() {
            channel.setMethodCallHandler(null)
            hostRef = null
        }

        /**
         * Asks Dart to flush its logs and suspends until the reply comes. A map reply is returned
         * as is. A non-map success, an error, notImplemented, or no reply within 2500 ms all give
         * null.
         */
        suspend fun flushLogs(): Map<String, Any?>? =
            withTimeoutOrNull(2500L) {
                suspendCancellableCoroutine { continuation ->
                    val result = object : MethodChannel.Result {
                        override fun success(result: Any?) {
                            // The isActive checks drop a reply that arrives after the timeout has
                            // already cancelled the wait.
                            if (continuation.isActive) {
                                @Suppress("UNCHECKED_CAST")
                                continuation.resume(result as? Map<String, Any?>)
                            }
                        }

                        override fun error(
                            errorCode: String,
                            errorMessage: String?,
                            errorDetails: Any?
                        ) {
                            if (continuation.isActive) continuation.resume(null)
                        }

                        override fun notImplemented() {
                            if (continuation.isActive) continuation.resume(null)
                        }
                    }
                    // The invoke is posted to the main thread and skipped if the timeout expired
                    // before the posted block ran.
                    runOnMainThread {
                        if (continuation.isActive) {
                            channel.invokeMethod("flushAppLogs", null, result)
                        }
                    }
                }
            }

        fun navigate(location: String) {
            // The analytics event is recorded on the caller's thread, before the channel call is
            // queued.
            AppAnalytics.trackEvent(
                name = "native.navigate",
                properties = mapOf("route" to location, "engineId" to engineId),
                module = "navigation"
            )
            runOnMainThread {
                channel.invokeMethod(METHOD_NAVIGATE, mapOf("route" to location))
            }
        }

        fun notifyAgentBound() {
            runOnMainThread {
                channel.invokeMethod(METHOD_AGENT_BOUND, null)
            }
        }

        /**
         * The snapshot is built on the main thread when the block runs, not when this method is
         * called.
         */
        fun notifySessionChanged(
            zbIdOverride: String,
            reason: String? = null
        ) {
            runOnMainThread {
                val baseContext = bootstrapProvider()
                val baseCookie = baseContext.cookieBean
                // The override applies only when it is non-blank and a cookie exists. For example,
                // cookie zbId "a" with override "b" gives a copy holding "b", while a blank
                // override or a null cookie leaves the base context unchanged.
                val snapshot = if (zbIdOverride.isNotBlank() && baseCookie != null) {
                    val cookieBean = if (baseCookie.zbId != zbIdOverride) {
                        baseCookie.copy(zbId = zbIdOverride)
                    } else {
                        baseCookie
                    }
                    baseContext.copy(cookieBean = cookieBean)
                } else {
                    baseContext
                }
                // The payload always gets loggingUid, and it gets "reason" only when one was
                // passed.
                val payload = snapshot.toMap().toMutableMap().apply {
                    put("loggingUid", VzanSPUtils.getUnionId())
                    reason?.let { put("reason", it) }
                }
                channel.invokeMethod(METHOD_SESSION_CHANGED, payload)
            }
        }

        /**
         * An empty routeZbId is still sent as "zbId": "".
         */
        fun preloadHome(routeZbId: String) {
            runOnMainThread {
                channel.invokeMethod(METHOD_PRELOAD_HOME, mapOf("zbId" to routeZbId))
            }
        }

        fun preloadSortListHome(routeZbId: String) {
            runOnMainThread {
                channel.invokeMethod(METHOD_PRELOAD_SORT_LIST_HOME, mapOf("zbId" to routeZbId))
            }
        }

        /**
         * Each branch must reply exactly once through result. Branches that wait on the host reply
         * later by posting to the main thread.
         */
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            @Suppress("UNCHECKED_CAST")
            when (call.method) {
                METHOD_GET_BOOTSTRAP_CONTEXT -> {
                    // Map plus a pair builds a new map, so loggingUid replaces any value the
                    // provider's map had under that key.
                    result.success(bootstrapProvider().toMap() + ("loggingUid" to VzanSPUtils.getUnionId()))
                }

                METHOD_GET_REQUEST_CONTEXT -> {
                    result.success(requestContextProvider().toMap() + ("loggingUid" to VzanSPUtils.getUnionId()))
                }

                METHOD_GET_HOME_COMPONENT_CAPABILITIES -> {
                    // The delegate's default list is used when there is no host or when the host
                    // returns null.
                    val supported = hostRef?.get()?.flutterHomeComponentCapabilities()
                        ?: FlutterBridgeHostDelegate.defaultHomeComponentCapabilities()
                    result.success(mapOf("supported" to supported.toList()))
                }

                METHOD_GET_QUICK_SWITCH_ROOMS -> {
                    val host = hostRef?.get()
                    if (host != null) {
                        // The host may call back on any thread, so the reply is posted to the main
                        // thread. Without a host, Dart gets null.
                        host.onFlutterGetQuickSwitchRooms { rooms ->
                            runOnMainThread { result.success(rooms) }
                        }
                    } else {
                        result.success(null)
                    }
                }

                METHOD_REQUEST_LOGIN -> {
                    AppAnalytics.trackEvent(
                name = "native.requestLogin",
                properties = mapOf("engineId" to engineId),
                module = "login"
            )
                    // The "source" argument wins when it is a String; otherwise pageSpec.source is
                    // used. The call is acknowledged even when there is no host to show a login.
                    val args = call.arguments as? Map<String, Any?>
                    val source = args?.get("source") as? String ?: pageSpec.source
                    hostRef?.get()?.onFlutterRequestLogin(source)
                    result.success(null)
                }

                METHOD_SWITCH_QUICK_SWITCH_ROOM -> {
                    val args = call.arguments as? Map<String, Any?>
                    val zbId = args?.get("id") as? String
                    val host = hostRef?.get()
                    // The host is asked to switch only with a non-blank "id" and a live host;
                    // otherwise the reply is false at once.
                    if (!zbId.isNullOrBlank() && host != null) {
                        host.onFlutterSwitchQuickSwitchRoom(zbId) { success ->
                            runOnMainThread { result.success(success) }
                        }
                    } else {
                        result.success(false)
                    }
                }

                METHOD_GOODS_DETAIL_CONTENT_READY -> {
                    hostRef?.get()?.onFlutterGoodsDetailContentReady()
                    result.success(null)
                }

                METHOD_CLOSE -> {
                    hostRef?.get()?.onFlutterCloseRequested()
                    result.success(null)
                }

                "homeFirstContentVisible",
                "homeContentReady",
                "homeLoadFailed",
                "homeLoadTiming",
                -> {
                    // Only homeLoadTiming calls with a listed phase and a numeric elapsedMs are
                    // logged. For example, phase "cache_visible" with elapsedMs 120 logs
                    // "phase=cache_visible elapsedMs=120 uptimeMs=…". An unknown phase or a string
                    // elapsedMs logs nothing, and every case is still acknowledged.
                    if (call.method == "homeLoadTiming") {
                        val arguments = call.arguments as? Map<String, Any?>
                        val phase = arguments?.get("phase") as? String
                        val elapsed = (arguments?.get("elapsedMs") as? Number)?.toLong()
                        if (phase in setOf(
                                "load_started",
                                "cache_visible",
                                "template_received",
                                "data_context_received",
                                "components_completed",
                                "pv_completed",
                                "load_completed"
                            ) && elapsed != null
                        ) {
                            Log.i(
                                "HomeStartup",
                                "phase=$phase elapsedMs=$elapsed " +
                                    "uptimeMs=${android.os.SystemClock.elapsedRealtime()}"
                            )
                        }
                    } else {
                        Log.i(
                            "HomeStartup",
                            "${call.method} uptimeMs=${android.os.SystemClock.elapsedRealtime()}"
                        )
                    }
                    result.success(null)
                }

                METHOD_HOME_TOPIC_SUBSCRIBE -> {
                    // A null from from() is answered with invalid_arguments; the error message
                    // names a missing valid zbId.
                    val request = FlutterHomeTopicSubscriptionRequest.from(call.arguments)
                    if (request == null) {
                        result.error(
                            "invalid_arguments",
                            "homeTopicSubscribe 缺少有效的 zbId",
                            null
                        )
                        return
                    }
                    val host = hostRef?.get()
                    if (host == null) {
                        // Without a host, Dart receives the map of an "unsupported" result instead
                        // of an error.
                        result.success(FlutterHomeTopicSubscriptionResult.unsupported().toMap())
                        return
                    }
                    host.onFlutterHomeTopicSubscribe(request) { resultValue ->
                        runOnMainThread { result.success(resultValue.toMap()) }
                    }
                }

                METHOD_HOME_MEMBER_REGISTER -> {
                    val args = call.arguments as? Map<String, Any?>
                    val registerUrl = args?.get("url") as? String
                    val host = hostRef?.get()
                    // Short-circuiting means the host is called only when the URL is non-blank, a
                    // host exists and the device OS check passes. The host's Boolean return says
                    // whether it will reply through the callback; if it returns false, or any
                    // earlier check fails, "unsupported" is sent at once.
                    val handled = registerUrl?.isNotBlank() == true &&
                        host != null &&
                        DeviceOsUtils.isHuaweiNonPureHarmonyOs() &&
                        host.onFlutterHomeMemberRegister(
                            registerUrl = registerUrl,
                            bootstrapInfo = bootstrapProvider()
                        ) { resultValue ->
                            runOnMainThread {
                                // The embedding throws if a reply is submitted twice, and
                                // runCatching swallows that if the callback fires after
                                // "unsupported" was already sent.
                                runCatching {
                                    result.success(mapOf("type" to resultValue))
                                }
                            }
                        }
                    if (!handled) {
                        result.success(mapOf("type" to "unsupported"))
                    }
                }

                METHOD_IS_CAN_SHARE_WECHAT -> {
                    result.success(ShareUtils.isWeChatInstalled())
                }

                METHOD_DO_SHARE_URL_2_WECHAT -> {
                    val args = call.arguments as? Map<String, Any?>
                    val url = args?.get("url") as? String
                    // A URL is required, while the title, description and thumbnail may each be
                    // null. true means the share was started, not that it finished.
                    if (url.isNullOrBlank()) {
                        result.success(false)
                    } else {
                        ShareUtils.shareUrl(
                            url,
                            args?.get("title") as? String,
                            args?.get("desc") as? String,
                            args?.get("thumbUrl") as? String
                        )
                        result.success(true)
                    }
                }

                "isCustomerServiceSupported" -> {
                    result.success(false)
                }

                METHOD_OPEN_NATIVE_PAGE -> {
                    // Requests for customerService need a host and report failures as errors. Any
                    // other page is forwarded only when a host exists, and is acknowledged either
                    // way.
                    val request = call.toNativePageRequest()
                    if (request.page == "customerService") {
                        val host = hostRef?.get()
                        if (host == null) {
                            result.error(
                                "customer_service_unavailable",
                                "Customer service host unavailable",
                                null
                            )
                        } else {
                            try {
                                host.onFlutterOpenNativePage(request)
                                result.success(null)
                            } catch (e: Exception) {
                                result.error(
                                    "customer_service_failed",
                                    "Unable to open customer service",
                                    null
                                )
                            }
                        }
                    } else {
                        hostRef?.get()?.onFlutterOpenNativePage(request)
                        result.success(null)
                    }
                }

                "setHomeVideoFullscreen" -> {
                    // fullscreen must be an actual Boolean; a missing value or one of another type
                    // is answered with invalid_arguments.
                    val args = call.arguments as? Map<String, Any?>
                    val fullscreen = args?.get("fullscreen") as? Boolean
                    if (fullscreen == null) {
                        result.error(
                            "invalid_arguments",
                            "缺少 fullscreen 布尔值",
                            null
                        )
                        return
                    }
                    hostRef?.get()?.onFlutterHomeVideoFullscreen(fullscreen)
                    result.success(null)
                }

                "shortVideoShare" ->
                    ShortVideoWechat.share(call.arguments as? Map<String, Any?> ?: emptyMap<String, Any?>(), result)

                "shortVideoSubscribe" ->
                    ShortVideoWechat.subscribe(call.arguments as? Map<String, Any?> ?: emptyMap<String, Any?>(), result)

                "flushAppLog" -> {
                    // The flush runs on the IO dispatcher, so the blocking get, which waits up to
                    // 2 seconds, never stalls the main thread. A timeout or failure gives complete
                    // = false, and the reply is posted back to the main thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        val complete = runCatching {
                            AppAnalytics.flush().get(
                                2L,
                                TimeUnit.SECONDS
                            )
                            true
                        }.getOrDefault(false)
                        runOnMainThread {
                            result.success(
                                mapOf(
                                    "complete" to complete,
                                    "dropped" to AppAnalytics.droppedCount()
                                )
                            )
                        }
                    }
                }

                "appendAppLogBatch" -> {
                    val arguments = call.arguments as? Map<String, Any?>
                    val events = arguments?.get("events") as? List<*>
                    var accepted = 0
                    // A batch of more than 32 events is rejected whole: accepted stays 0 and
                    // dropped equals its size.
                    if (events != null && events.size <= 32) {
                        events.forEach { item ->
                            val event = item as? Map<String, Any?> ?: return@forEach
                            // Events owned by a uid other than the current one are skipped and
                            // counted as dropped.
                            if (event["ownerUid"] != VzanSPUtils.getUnionId()) return@forEach
                            val payload = event["payload"] as? Map<String, Any?> ?: return@forEach
                            // In map plus map, the right side wins, so engineId, route and
                            // sourceTimestamp replace any payload keys with the same names.
                            if (AppAnalytics.append(
                                    eventName = event["type"] as? String ?: "business",
                                    payload = payload + mapOf(
                                        "engineId" to engineId,
                                        "route" to pageSpec.route,
                                        "sourceTimestamp" to event["timestamp"]
                                    ),
                                    level = event["level"] as? String ?: "info",
                                    tag = event["module"] as? String ?: "flutter",
                                    source = "flutter"
                                )
                            ) {
                                accepted++
                            }
                        }
                    }
                    // dropped is the batch size minus accepted. For example, with 5 events, one
                    // with the wrong owner and one that is not a map, accepted is at most 3 and
                    // dropped is at least 2. A missing events list gives 0 and 0.
                    result.success(
                        mapOf(
                            "accepted" to accepted,
                            "dropped" to ((events?.size ?: 0) - accepted)
                        )
                    )
                }

                else -> result.notImplemented()
            }
        }

        /**
         * Builds the request from "page" (default "") and from "params", falling back to
         * "arguments" only when "params" is absent. A "params" value that is not a map yields
         * empty params rather than the fallback. Keys are converted with toString. A blank page is
         * logged but still returned.
         */
        private fun MethodCall.toNativePageRequest(): FlutterNativePageRequest {
            val arguments = arguments as? Map<*, *>
            val page = arguments?.get("page") as? String ?: ""
            val rawParams = (arguments?.get("params")
                ?: arguments?.get("arguments")) as? Map<*, *>
            val params = rawParams?.entries?.associate { it.key.toString() to it.value }.orEmpty()
            if (page.isBlank()) {
                LogUtils.info("FlutterBridge", "openNativePage 缺少 page 参数: ${JSONObject.wrap(this.arguments)}")
            }
            return FlutterNativePageRequest(page = page, params = params)
        }
    }
}
