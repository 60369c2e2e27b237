/*
 * Creates, reuses and destroys Flutter engines for the app and wires each one to the two bridge
 * registries. init starts the Flutter loader asynchronously, and ensureInitialized finishes that
 * work synchronously if the loader's callback has not run yet; the deferred `initialization` marks
 * when the engine group exists. Fragment-mode engines are created lazily per engineId, kept both
 * in a local map and in FlutterEngineCache, and checked against a session fingerprint on each
 * later bind or preload, so a reused engine is told to refresh and navigate when its context
 * changes. Activity-mode engines get a fresh id per call and are owned by the caller until
 * destroyActivityEngine. init must run before every other entry point, or ensureInitialized
 * throws.
 */
package com.norvovia.flutter.engine

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.BusRegistry
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.flutter.bridge.FlutterBridgeHost
import com.norvovia.flutter.bridge.FlutterBridgeRegistry
import com.norvovia.flutter.model.FlutterNavigationRequest
import com.norvovia.flutter.model.FlutterPageSpec
import com.norvovia.flutter.navigation.FlutterBootstrapContextFactory
import com.norvovia.flutter.navigation.FlutterPageSpecs
import com.norvovia.flutter.navigation.NativeRequestContextFactory
import com.norvovia.flutter.order.FlutterOrderBridgeRegistry
import com.norvovia.flutter.platform.NativeImageContextMenuPlugin
import com.norvovia.flutter.platform.ShortVideoVisibilityPlugin
import com.norvovia.utils.LiveRoomsSwitchUtils
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * FlutterEngine 单例管理器
 *
 * 使用 FlutterEngineGroup 创建和复用 Engine 实例
 *
 * 使用方式：
 * - Fragment 模式：getOrCreateFragmentEngineId() 或 FlutterPageSpec.fragmentEngineId()
 * - Activity 模式：createActivityEngine() + destroyActivityEngine()
 */
object FlutterEngineManager {

    private const val TAG = "FlutterEngineManager"
    /**
     * Delay in milliseconds between initialization being complete and running the logged-in home
     * prewarm.
     */
    private const val HOME_PREWARM_DELAY_MS = 200L

    /**
     * Set in init; reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var application: Application
    /**
     * Assigned by whichever completion path runs first, the loader callback in init or
     * ensureInitialized; both check `initialization.isCompleted` first, so it is assigned once.
     */
    private lateinit var engineGroup: FlutterEngineGroup
    /**
     * Becomes true inside init before the loader finishes, so it means init was called, not that
     * engines can be created yet; `initialization` tracks readiness.
     */
    private var initialized = false

    // Fragment 模式：每个 engineId 缓存一个 Engine（懒创建）
    private val cachedFragmentEngines = ConcurrentHashMap<String, FlutterEngine>()

    /**
     * Completed once the engine group exists; awaitInitialization suspends on it and
     * scheduleLoggedInHomePrewarm defers its posting until it completes.
     */
    private val initialization = CompletableDeferred<Unit>()
    /**
     * Maps engineId to the last fingerprint from sessionKey; synchronizeSession compares against
     * it to decide whether the engine needs a session-changed notice and navigation.
     */
    private val engineSessions = ConcurrentHashMap<String, String>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keeps more than one home prewarm from being queued; reset to false whenever the queued run
     * bails out or fails so a later call can retry, but left true after a success.
     */
    private val loggedInHomePrewarmScheduled = AtomicBoolean(false)
    @Volatile
    private var lastSortListSessionKey: String? = null

    /**
     * 获取或创建 Fragment 模式的 engineId
     *
     * 使用 FlutterEngineCache 缓存引擎实例
     *
     * @return engineId，用于 FlutterFragment 的 cachedEngineId
     */
    fun getOrCreateFragmentEngineId(pageSpec: FlutterPageSpec, host: FlutterBridgeHost): String {
        val engineId = pageSpec.fragmentEngineId()
        return bindFragmentEngine(engineId, pageSpec, host)
    }

    /**
     * 获取带菜单标识的 engineId（用于多菜单池化）
     *
     * @param pageSpec 页面规格
     * @param host Bridge Host
     * @param menuKey 菜单唯一标识
     * @return engineId
     */
    fun getOrCreateFragmentEngineId(
        pageSpec: FlutterPageSpec,
        host: FlutterBridgeHost,
        menuKey: String,
    ): String {
        // A different menuKey yields a different engineId, so each menu can keep its own pooled
        // engine.
        val engineId = pageSpec.fragmentEngineId(menuKey)
        return bindFragmentEngine(engineId, pageSpec, host)
    }

    /**
     * 获取或创建 Fragment 引擎并绑定页面参数与生命周期宿主。
     *
     * @param engineId 由页面语义生成的稳定引擎标识
     * @param spec 当前附着页面对应的 Flutter 页面规格
     * @param host 当前附着页面的生命周期宿主
     * @return 与当前页面状态同步后的引擎标识
     */
    private fun bindFragmentEngine(
        engineId: String,
        spec: FlutterPageSpec,
        host: FlutterBridgeHost,
    ): String {
        ensureInitialized()

        // 创建或获取引擎
        val engine = getOrCreateFragmentEngine(engineId, spec)

        // Runs after creation: a newly created engine already had its key recorded, so this
        // normally returns early, while a reused engine whose fingerprint changed is notified and
        // sent to the spec's route.
        synchronizeSession(engineId, spec)

        // 绑定新的 Host（重要：每次都要更新）
        FlutterBridgeRegistry.bindHost(engineId, host)
        // Host binding is repeated on every call because the page may be recreated while the same
        // engine is reused.
        FlutterOrderBridgeRegistry.bindHost(engineId, host)

        // `put` replaces any mapping under engineId, so the cachedEngineId lookup by
        // FlutterFragment finds this engine.
        FlutterEngineCache.getInstance().put(engineId, engine)

        return engineId
    }

    /**
     * 创建 FlutterEngine
     *
     * 使用 Dart Entrypoint 的默认方法
     */
    private fun createEngine(pageSpec: FlutterPageSpec): FlutterEngine {
        // Each engine starts at the default Dart entrypoint with the page's initial route; engines
        // spawned from one FlutterEngineGroup can share resources with each other.
        val options = FlutterEngineGroup.Options(application)
            .setDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
            .setInitialRoute(pageSpec.initialRoute())

        // The logged elapsed time covers engine creation, plugin registration and listener setup
        // only.
        val createStartElapsedMs = SystemClock.elapsedRealtime()

        val engine = engineGroup.createAndRunEngine(options)

        NativeImageContextMenuPlugin.register(engine)

        // 注册短视频可见性插件
        engine.plugins.add(ShortVideoVisibilityPlugin())

        // 监听 Flutter UI 首次显示
        val flutterRenderer = engine.renderer
        // The listener removes itself on first display, so the display log line appears at most
        // once per engine.
        flutterRenderer.addIsDisplayingFlutterUiListener(
            object : FlutterUiDisplayListener {
                override fun onFlutterUiDisplayed() {
                    Log.i("HomeStartup", "flutter_ui_displayed route=${pageSpec.route}")
                    flutterRenderer.removeIsDisplayingFlutterUiListener(this)
                }

                override fun onFlutterUiNoLongerDisplayed() = Unit
            }
        )

        Log.i(
            "HomeStartup",
            "engine_created route=${pageSpec.route} elapsedMs=${SystemClock.elapsedRealtime() - createStartElapsedMs}"
        )
        LogUtils.info(TAG, "创建 FlutterEngine route=${pageSpec.initialRoute()}")
        return engine
    }

    /**
     * Throws IllegalStateException when init was never called; otherwise, if the async loader
     * callback has not completed yet, it blocks to finish loading and creates the group itself,
     * and the later callback sees the deferred completed and skips. FlutterLoader requires
     * ensureInitializationComplete on the main thread.
     */
    private fun ensureInitialized() {
        check(initialized) { "FlutterEngineManager 尚未初始化" }

        if (!initialization.isCompleted) {
            val flutterLoader = FlutterInjector.instance().flutterLoader()
            flutterLoader.ensureInitializationComplete(application, emptyArray())
            engineGroup = FlutterEngineGroup(application)
            initialization.complete(Unit)
        }
    }

    /**
     * Double-checked creation: a lock-free read serves the common case, and the re-read under the
     * lock keeps two threads from creating two engines for one id. A new engine is stored, cached,
     * wired to both bridges and given its session key before it is returned.
     */
    private fun getOrCreateFragmentEngine(
        engineId: String,
        spec: FlutterPageSpec
    ): FlutterEngine {
        cachedFragmentEngines[engineId]?.let { return it }
        return synchronized(cachedFragmentEngines) {
            cachedFragmentEngines[engineId] ?: createEngine(spec).also { engine ->
                cachedFragmentEngines[engineId] = engine
                FlutterEngineCache.getInstance().put(engineId, engine)
                registerBridge(engineId, engine, spec)
                engineSessions[engineId] = sessionKey(spec)
            }
        }
    }

    /**
     * 预加载首页
     *
     * @param routeZbId 首页参数
     * @return engineId
     */
    fun preloadHome(routeZbId: String = ""): String {
        ensureInitialized()

        // With no cookie bean, userId is empty and the home page is built for an anonymous user.
        val cookieBean = VzanSPUtils.getCookieBean()

        val userId = cookieBean?.id ?: ""
        val pageSpec = FlutterPageSpecs.homePage(routeZbId, userId, false)
        // Creates or reuses the engine without binding any host; the session sync then pushes
        // navigation only if the fingerprint changed.
        val engineId = prewarmFragmentEngine(pageSpec)
        synchronizeSession(engineId, pageSpec)
        return engineId
    }

    fun preloadSortListHome(routeZbId: String = ""): String {
        ensureInitialized()
        val cookieBean = VzanSPUtils.getCookieBean()
        val userId = cookieBean?.id ?: ""
        val pageSpec = FlutterPageSpecs.homeSortList(routeZbId, userId, false)
        val engineId = prewarmFragmentEngine(pageSpec)
        // This key uses only routeZbId and userId, unlike sessionKey(spec); e.g. two calls with
        // "123" for user "u1" preload once, and a third call with "456" preloads again.
        val sessionKey = "${routeZbId}|${userId}"
        synchronizeSession(engineId, pageSpec)
        if (sessionKey != lastSortListSessionKey) {
            lastSortListSessionKey = sessionKey
            FlutterBridgeRegistry.preloadSortListHome(engineId, routeZbId)
        }
        return engineId
    }

    /**
     * 注册 Bridge
     */
    private fun registerBridge(engineId: String, engine: FlutterEngine, spec: FlutterPageSpec) {
        // The bootstrap provider is a lambda, so the zbId it reads reflects LiveRoomsSwitchUtils
        // whenever the registry invokes it, not the value at registration.
        FlutterBridgeRegistry.attach(
            engineId = engineId,
            engine = engine,
            pageSpec = spec,
            bootstrapProvider = {
                val baseContext = FlutterBootstrapContextFactory.create(application, spec)
                // 优先使用 LiveRoomsSwitchUtils 中的 zbId，为空时回退到 spec 参数
                val currentZbId = LiveRoomsSwitchUtils.getZBId().orEmpty()
                    .ifBlank { spec.arguments["zbId"]?.toString().orEmpty() }
                val cookieBean = baseContext.cookieBean
                if (currentZbId.isNotBlank() && cookieBean != null) {
                    // Only the cookie's zbId is replaced, and only when a non-blank zbId and a
                    // cookie both exist; e.g. switch utils returning "" and spec zbId "88" gives a
                    // cookie with zbId "88".
                    baseContext.copy(
                        cookieBean = cookieBean.copy(zbId = currentZbId)
                    )
                } else {
                    baseContext
                }
            },
            requestContextProvider = NativeRequestContextFactory::create
        )
        // The order bridge is attached under the same engineId, so detach and unbind by id reach
        // both registries.
        FlutterOrderBridgeRegistry.attach(engineId, engine, application, spec)
    }

    /**
     * 生成参数会话指纹。
     *
     * @param spec 当前页面参数
     * @return 用于判断是否需要跨引擎同步参数的会话键
     */
    private fun sessionKey(spec: FlutterPageSpec): String {
        // Joins route, current zbId (a null renders as "null"), login state, unionId and the audit
        // flag with "|"; a change in any of them, such as logging out, makes the next
        // synchronizeSession navigate.
        val zbId = LiveRoomsSwitchUtils.getZBId()
        return "${spec.initialRoute()}|$zbId|${VzanSPUtils.isLoggedIn()}|${VzanSPUtils.getUnionId()}|${VzanSPUtils.isAuditVersion}"
    }

    /**
     * 将页面参数同步给复用引擎。
     *
     * @param engineId 需要同步参数和导航意图的引擎标识
     * @param spec 当前页面参数导出的路由、参数和会话指纹
     */
    private fun synchronizeSession(engineId: String, spec: FlutterPageSpec) {
        val sessionKey = sessionKey(spec)
        // `put` returns the previous key; an equal value means nothing changed, while an id with
        // no record returns null, never equal, so it is treated as changed.
        if (engineSessions.put(engineId, sessionKey) == sessionKey) return

        // zbId comes from the spec's arguments and is empty when absent.
        val zbId = spec.arguments["zbId"]?.toString().orEmpty()
        FlutterBridgeRegistry.notifySessionChanged(engineId, zbId)
        FlutterBridgeRegistry.navigate(
            engineId = engineId,
            request = FlutterNavigationRequest(spec.route, spec.arguments),
        )
    }

    /**
     * 等待 Flutter Engine 初始化完成
     *
     * @return 是否初始化成功
     */
    suspend fun awaitInitialization(): Boolean {
        // 如果还没初始化 FlutterEngineManager，直接返回 false
        if (!initialized) {
            // Returns without suspending because the deferred would never complete if init was
            // never called.
            return false
        }

        // 如果协程已经被取消，立即返回 false，不再检查
        if (!currentCoroutineContext().isActive) {
            return false
        }

        // 否则等待初始化完成
        return try {
            // Suspends until either completion path finishes; the result is true only if the
            // caller is still active afterwards.
            initialization.await()
            // 等待完成后，再次检查协程状态
            currentCoroutineContext().isActive
        } catch (_: CancellationException) {
            // 协程被取消，正常情况，返回 false
            false
        } catch (e: Exception) {
            LogUtils.error(TAG, "等待 Flutter 初始化失败: ${e::class.java.simpleName}")
            false
        }
    }

    /**
     * 创建 Activity 模式的 engineId
     *
     * @param pageSpec 页面规格
     * @param host Bridge Host（用于生命周期绑定）
     * @return engineId
     */
    fun createActivityEngine(pageSpec: FlutterPageSpec, host: FlutterBridgeHost): String {
        ensureInitialized()
        // A random UUID gives every call its own unshared engine; it never enters
        // cachedFragmentEngines or engineSessions, so session sync does not apply to it.
        val engineId = "${pageSpec.activityEnginePrefix()}_${UUID.randomUUID()}"
        val engine = createEngine(pageSpec)
        FlutterEngineCache.getInstance().put(engineId, engine)
        registerBridge(engineId, engine, pageSpec)
        FlutterBridgeRegistry.bindHost(engineId, host)
        FlutterOrderBridgeRegistry.bindHost(engineId, host)
        return engineId
    }

    /**
     * 销毁 Activity 模式的 engine
     *
     * @param engineId 要销毁的 engineId
     */
    fun destroyActivityEngine(engineId: String) {
        // Unknown ids return silently, so a second call for the same id does nothing.
        val engine = FlutterEngineCache.getInstance().get(engineId) ?: return
        // Removed from the cache and bridges before destroy so no lookup by this id reaches a
        // destroyed engine.
        FlutterEngineCache.getInstance().remove(engineId)
        FlutterBridgeRegistry.detach(engineId)
        FlutterOrderBridgeRegistry.detach(engineId)
        engine.destroy()
        LogUtils.info(TAG, "销毁 Activity Engine: $engineId")
    }

    /**
     * 销毁菜单页对应的 Fragment Engine
     *
     * 同时移除其缓存、会话记录与 Bridge 绑定。
     */
    fun destroyMenuFragmentEngine(engineId: String) {
        // Only ids that FlutterPageSpec.isMenuFragmentEngineId accepts are handled; other fragment
        // engines stay alive.
        if (!FlutterPageSpec.isMenuFragmentEngineId(engineId)) {
            return
        }

        val engineCache = FlutterEngineCache.getInstance()
        // The engine may sit in the local map, the global cache, or both; distinct keeps one
        // instance from being destroyed twice.
        val engines = listOfNotNull(
            cachedFragmentEngines.remove(engineId),
            engineCache.get(engineId)
        ).distinct()
        engineCache.remove(engineId)
        engineSessions.remove(engineId)
        // Each step is wrapped in runCatching so a failing detach does not stop the engines from
        // being destroyed.
        runCatching { FlutterBridgeRegistry.detach(engineId) }.onFailure {
            LogUtils.error(TAG, "移除菜单 Bridge 失败: ${it::class.java.simpleName}")
        }
        runCatching { FlutterOrderBridgeRegistry.detach(engineId) }.onFailure {
            LogUtils.error(TAG, "移除菜单订单 Bridge 失败: ${it::class.java.simpleName}")
        }
        engines.forEach { cachedEngine ->
            runCatching { cachedEngine.destroy() }.onFailure {
                LogUtils.error(TAG, "销毁菜单 Engine 失败: ${it::class.java.simpleName}")
            }
        }
    }

    /**
     * 移除 Host 绑定
     *
     * @param engineId 要移除绑定的 engineId
     * @param host 要移除的 Host（用于匹配，防止误移除其他 Host）
     */
    fun detachHost(engineId: String, host: FlutterBridgeHost? = null) {
        // Unbinds the host from both registries only; the engine stays alive and cached for reuse.
        FlutterBridgeRegistry.unbindHost(engineId, host)
        FlutterOrderBridgeRegistry.unbindHost(engineId, host)
    }

    /**
     * 初始化 FlutterLoader 与 FlutterEngineGroup
     */
    fun init(app: Application) {
        // Fast path without locking; the re-check inside the lock stops two concurrent calls from
        // initializing twice.
        if (initialized) return

        synchronized(this) {
            if (initialized) return

            application = app
            val flutterLoader = FlutterInjector.instance().flutterLoader()
            // Starts loading in the background; ensureInitializationCompleteAsync then runs the
            // callback on the main looper once loading is done.
            flutterLoader.startInitialization(application)
            // Set before the callback fires so ensureInitialized can take its synchronous path in
            // the meantime.
            initialized = true
            flutterLoader.ensureInitializationCompleteAsync(
                application,
                emptyArray(),
                Handler(Looper.getMainLooper())
            ) {
                // Skipped when ensureInitialized already created the group and completed the
                // deferred.
                if (!initialization.isCompleted) {
                    engineGroup = FlutterEngineGroup(application)
                    initialization.complete(Unit)
                    Log.i(
                        "HomeStartup",
                        "flutter_loader_ready uptimeMs=${SystemClock.elapsedRealtime()}"
                    )
                }
            }
            // Registers this object with the event bus so onMessageEvent receives events.
            BusRegistry.register(this)

            // 协程监听直播间配置变化
            CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
                var lastMainLiveRoomInfo: MainLiveRoomInfo? = null
                LiveRoomsSwitchUtils.mLiveRoomInfoFlow.collect { mainLiveRoomInfo ->
                    // 协程已被取消时跳过
                    if (!isActive) return@collect
                    // 仅处理当前最新的值
                    if (mainLiveRoomInfo !== LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value) return@collect
                    // The stored value is updated even to null, so the first non-null value after
                    // a null has no previous value and is skipped.
                    val previous = lastMainLiveRoomInfo
                    lastMainLiveRoomInfo = mainLiveRoomInfo
                    // 只有前后都不为空且真正变化时才处理
                    if (mainLiveRoomInfo == null || previous == null) {
                        return@collect
                    }
                    if (mainLiveRoomInfo != previous) {
                        val shopId = mainLiveRoomInfo.mShopSwitch?.id
                        // Notifies only when the info changed but the shop switch id stayed the
                        // same, both null included; e.g. shop 5 to shop 5 with other fields
                        // changed notifies, shop 5 to shop 6 does nothing.
                        if (shopId == previous.mShopSwitch?.id) {
                            try {
                                FlutterBridgeRegistry.notifyCachedRoomConfigurationChanged()
                            } catch (_: CancellationException) {
                                // 协程被取消，正常情况，忽略
                                return@collect
                            } catch (e: Exception) {
                                // 其他异常，记录但不中断协程
                                LogUtils.error(TAG, "通知直播间配置失败: ${e::class.java.simpleName}")
                            }
                        }
                    }
                }
            }

            LogUtils.info(TAG, "FlutterEngineGroup 初始化完成")
        }
    }

    fun navigate(engineId: String, request: FlutterNavigationRequest): Boolean {
        // Returns whatever the registry reports for the navigation.
        return FlutterBridgeRegistry.navigate(engineId, request)
    }

    /**
     * Delivered on the main thread by the event bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent<*>) {
        // 监听代理绑定事件，触发 Flutter 刷新
        if (event.code == 655378) {
            LogUtils.info(TAG, "绑定代理成功，通知所有 Flutter Engine 刷新")
            FlutterBridgeRegistry.notifyAgentBoundToAll()
        }
    }

    /**
     * 预热指定的 FlutterEngine
     * 提前创建 Engine，使后续的 FlutterFragment 渲染更快
     *
     * @param pageSpec 页面规格
     * @return engineId
     */
    fun prewarmFragmentEngine(pageSpec: FlutterPageSpec): String {
        // Creates the engine without binding a host or syncing the session; preloadHome and
        // preloadSortListHome add the sync.
        ensureInitialized()
        val engineId = pageSpec.fragmentEngineId()

        // 创建 Engine 但不附加宿主，仅用于预热
        getOrCreateFragmentEngine(engineId, pageSpec)

        LogUtils.info(TAG, "预热 FlutterEngine 完成: $engineId")
        return engineId
    }

    /**
     * 已登录且位于原生首页时，延迟预热首页 Engine。
     */
    fun scheduleLoggedInHomePrewarm() {
        // Skips when init was never called, the user is logged out, or the app is not on the
        // native home.
        if (!initialized || !VzanSPUtils.isLoggedIn() || !LiveRoomsSwitchUtils.isNativeHome()) {
            return
        }
        // Only the caller that flips the flag from false to true schedules a run; others return.
        if (!loggedInHomePrewarmScheduled.compareAndSet(false, true)) {
            return
        }

        // Conditions are re-checked at run time because login state or page may change during the
        // delay.
        val runnable = Runnable {
            if (!VzanSPUtils.isLoggedIn() || !LiveRoomsSwitchUtils.isNativeHome()) {
                loggedInHomePrewarmScheduled.set(false)
                return@Runnable
            }
            val roomId = LiveRoomsSwitchUtils.getZBId().orEmpty()
            if (roomId.isBlank()) {
                loggedInHomePrewarmScheduled.set(false)
                return@Runnable
            }
            val startedAt = SystemClock.elapsedRealtime()
            // Runs on the main looper after initialization completed, so ensureInitialized inside
            // preloadHome does not block.
            runCatching { preloadHome(roomId) }
                .onSuccess {
                    Log.i(
                        "HomeStartup",
                        "application_flutter_home_prewarm_ready elapsedMs=" +
                            (SystemClock.elapsedRealtime() - startedAt)
                    )
                }
                .onFailure {
                    loggedInHomePrewarmScheduled.set(false)
                    Log.w(
                        "HomeStartup",
                        "application_flutter_home_prewarm_failed type=${it::class.java.simpleName}"
                    )
                }
        }

        if (initialization.isCompleted) {
            mainHandler.postDelayed(runnable, HOME_PREWARM_DELAY_MS)
        } else {
            // The completion handler may run on the completing thread; postDelayed moves the
            // prewarm onto the main looper either way.
            initialization.invokeOnCompletion {
                mainHandler.postDelayed(runnable, HOME_PREWARM_DELAY_MS)
            }
        }
    }

    /**
     * 设置 Flutter 页面短视频流的可见性
     *
     * @param engineId 引擎 ID（null 时无操作）
     * @param visible true=可见，false=不可见
     */
    fun setShortVideoVisible(engineId: String?, visible: Boolean) {
        if (engineId == null) return
        // A null or uncached engineId is a no-op.
        val engine = FlutterEngineCache.getInstance().get(engineId) ?: return
        // Returns the plugin instance added in createEngine; the safe cast turns any other result
        // into a no-op.
        val plugin = engine.plugins.get(ShortVideoVisibilityPlugin::class.java)
        (plugin as? ShortVideoVisibilityPlugin)?.setVisible(visible)
    }
}
