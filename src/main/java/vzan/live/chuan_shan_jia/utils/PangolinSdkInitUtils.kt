/*
 * Initializes the short-drama SDK (DJXSdk) and the ad SDK (TTAdSdk), or hands that work to a
 * content provider when PangolinContentRuntime holds one. initSdk configures both SDKs right away,
 * then launches a main-thread coroutine, kept in sdkJob, that collects the gray-switch flow. Each
 * true value runs a bounded retry loop that starts the ad SDK and, once it reports ready, starts
 * the drama SDK. Either the drama start result or the provider's result is written to a private
 * MutableStateFlow, which is exposed read-only as sdkReadyFlow. A lifecycle callback, registered
 * on first use of the object, also fits DJXDramaDetailActivity's play view to the system-bar
 * insets while that screen is resumed.
 */
package vzan.live.chuan_shan_jia.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXSdkConfig
import com.bytedance.sdk.djx.DJXToastType
import com.bytedance.sdk.djx.IDJXPrivacyController
import com.bytedance.sdk.djx.IDJXToastController
import com.bytedance.sdk.djx.core.act.DJXDramaDetailActivity
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.base.SystemBarUtils
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import lifecycle.SimpleActivityLifecycleCallbacks
import org.json.JSONObject
import vzan.live.chuan_shan_jia.R

/**
 * Pangolin(穿山甲) SDK 初始化工具 (PangolinSdkInitUtils)
 *
 * 负责穿山甲短剧 SDK (DJXSdk) 和广告 SDK (TTAdSdk) 的初始化流程。
 *
 * 功能特点：
 * - 存在内容提供者时，初始化交由 provider 完成。
 * - 广告 SDK 未就绪时支持重试（最多 5 次）。
 * - 通过 [sdkReadyFlow] 通知观察者短剧 SDK 是否启动成功。
 * - 在 DJXDramaDetailActivity 中按系统栏边距设置播放视图的内边距。
 * - 从 assets 读取 Mediation 本地配置。
 */
object PangolinSdkInitUtils {

    const val LOG_TAG = "CSJSdkUtils ==>"

    /** 初始化任务 */
    private var sdkJob: Job? = null

    /**
     * Runs once, when the object is first accessed, so AppContextHolder2 must already hold the
     * application by then.
     */
    init {
        // 注册 Activity 生命周期回调，自动处理 DJXDramaDetailActivity 的窗口适配
        AppContextHolder2.getApplication().registerActivityLifecycleCallbacks(object : SimpleActivityLifecycleCallbacks {

            override fun onActivityResumed(activity: Activity) {
                super.onActivityResumed(activity)
                // Attaching on every resume and detaching on every pause keeps the listener only
                // on the foreground drama screen. The listener is one shared instance, so
                // attaching it again replaces it rather than stacking it.
                if (activity is DJXDramaDetailActivity) {
                    applyInsetsListener(activity)
                }
            }

            override fun onActivityPaused(activity: Activity) {
                super.onActivityPaused(activity)
                if (activity is DJXDramaDetailActivity) {
                    clearInsetsListener(activity)
                }
            }

        })
    }

    /**
     * 自定义 Toast 控制器
     */
    class ToastController : IDJXToastController() {
        override fun onToast(context: Context?, message: String?, toastType: DJXToastType?): Boolean {
            LogUtils.log(LOG_TAG, "IDJXToastControllerImp onToast: p1 = $message p2 = $toastType")
            // The message is only logged; this method shows nothing itself and answers true to the
            // SDK.
            return true
        }
    }

    /**
     * 自定义隐私控制器
     */
    class PrivacyController : IDJXPrivacyController() {
        override fun isOnlyICPNumber(): Boolean {
            return true
        }
    }

    /**
     * 窗口边距监听器：按系统栏边距设置左、右、下内边距
     */
    private val insetsListener by lazy { InsetsListener() }
    /**
     * Top padding is forced to 0, while left, right and bottom follow the system bars. For
     * example, bars of (0, 80, 0, 48) give padding (0, 0, 0, 48). The insets are returned
     * unconsumed, so children still receive them.
     */
    class InsetsListener : OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, 0, bars.right, bars.bottom)
            return insets
        }
    }

    /**
     * 对外暴露：提供给外部观察者，用于获取穿山甲短剧 SDK 是否启动完成。
     * - `null`: 尚未开始
     * - `true`: 启动成功
     * - `false`: 启动失败
     */
    private val sdkReadyState by lazy { createSdkReadyState() }
    /**
     * Both lazies share one state: whichever member is touched first creates it with null.
     * StateFlow skips equal values, so writing the same result twice does not re-notify
     * collectors.
     */
    val sdkReadyFlow: StateFlow<Boolean?> by lazy { createSdkReadyFlow() }

    /**
     * 配置广告 SDK 初始化回调
     */
    class InitCallback(private val cont: CancellableContinuation<Boolean>) : TTAdSdk.Callback {
        override fun success() {
            LogUtils.log(LOG_TAG, "startInitTTAdSdk 广告SDK初始化成功！")
            // A continuation can be resumed only once, so this relies on the SDK invoking exactly
            // one of these callbacks per start call.
            cont.resume(true)
        }

        override fun fail(code: Int, msg: String?) {
            LogUtils.i(LOG_TAG, "startInitTTAdSdk 广告SDK初始化失败 code = $code msg = $msg")
            cont.resume(false)
        }
    }

    /**
     * 读取 assets 目录下的文件内容，失败时返回 null
     */
    fun readAssetFile(fileName: String): String? = try {
        // use closes the reader even when readText throws. Any failure, such as a missing asset,
        // is printed and turned into null.
        AppContextHolder2.getApplication().assets.open(fileName).bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * 提供穿山甲短剧 SDK 配置
     */
    private fun buildDjxConfig(): DJXSdkConfig {
        return DJXSdkConfig.Builder()
            .debug(false)
            .privacyController(PrivacyController()) // 隐私控制器
            .toastController(ToastController()) // Toast 拦截/显示控制
            .build()
    }

    /**
     * 提供 Mediation(网盟) 配置，使用资产下的自定义 JSON，解析失败时传入 null
     */
    private fun buildMediationConfig(): MediationConfig {
        val builder = MediationConfig.Builder()
        // If the asset cannot be read or its text is not a JSON object, the exception is caught
        // and localConfig becomes null.
        val localConfig = try {
            val configText = readAssetFile("")
            LogUtils.log(LOG_TAG, "buildMediationConfig str = $configText")
            JSONObject(configText ?: "").also {
                LogUtils.log(LOG_TAG, "buildMediationConfig jsonObject = $it")
            }
        } catch (e: Exception) {
            null
        }
        return builder
            .setCustomLocalConfig(localConfig)
            .build()
    }

    /**
     * 提供广告 SDK (TTAdSdk) 配置
     */
    private fun buildTtAdConfig(): TTAdConfig {
        return TTAdConfig.Builder()
            .appId("")
            .useMediation(true)
            .debug(false)
            .supportMultiProcess(false)
            .setMediationConfig(buildMediationConfig())
            .build()
    }

    /** 短剧 SDK 启动回调：记录结果并更新状态 */
    private fun onDjxStartResult(isSuccess: Boolean, message: String?, error: DJXError?) {
        // Every result, success or failure, is pushed to sdkReadyFlow observers.
        LogUtils.log(LOG_TAG, "startDJXSdk isSuccess = $isSuccess ,message = $message ,error = $error")
        setSdkReady(isSuccess)
        if (!isSuccess) {
            // 配置值为空时不弹出提示
            if ("".isEmpty()) return
            ToastUtil.show("startDJXSdk message = $message error = $error")
        }
    }

    /** 启动一次初始化：异步启动穿山甲短剧 SDK */
    private fun startDjxSdk() {
        LogUtils.log(LOG_TAG, "startDJXSdk")
        // The start is asynchronous; the outcome reaches onDjxStartResult through this lambda.
        DJXSdk.start { isSuccess, message, error ->
            onDjxStartResult(isSuccess, message, error)
        }
    }

    /** 异步启动穿山甲广告 SDK：挂起协程 */
    private suspend fun startTtAdSdkSuspend(): Boolean = suspendCancellableCoroutine { cont ->
        TTAdSdk.start(InitCallback(cont))
    }

    /**
     * 初始化穿山甲 SDK (对外主入口)
     */
    fun initSdk() {
        // In provider mode the method returns early: there is no local SDK setup, no sdkJob and no
        // gray collection, and the provider's result goes straight into the ready state.
        val provider = PangolinContentRuntime.provider
        if (provider != null) {
            provider.initialize { isSuccess ->
                setSdkReady(isSuccess)
            }
            return
        }

        LogUtils.log(LOG_TAG, "initSdk 开始初始化")
        LogUtils.log(LOG_TAG, "initSdk ChuanShanJiaAppId = ")
        LogUtils.log(LOG_TAG, "initSdk ChuanShanSettingJson = ")
        LogUtils.log(LOG_TAG, "initSdk ChuanShanMediationConfig = ")

        // 1. 初始化短剧单品 SDK
        DJXSdk.init(
            AppContextHolder2.getApplication(),
            "",
            buildDjxConfig()
        )

        // 2. 初始化广告 SDK (如果已经初始化过则跳过)
        if (!TTAdSdk.isSdkReady()) {
            // This only configures the ad SDK; TTAdSdk.start happens later, inside the gray-value
            // loop.
            TTAdSdk.init(
                AppContextHolder2.getApplication(),
                buildTtAdConfig()
            )
        }

        // 取消旧任务，按灰度开关继续完成广告 SDK 初始化
        sdkJob?.cancel()
        // The previous job is cancelled first, so repeated initSdk calls never leave two
        // collectors running retry loops at once.
        sdkJob = CoroutineScope(Dispatchers.Main).launch {
            // Dispatchers.Main posts the body rather than running it inline, so sdkJob already
            // refers to this job when the check runs.
            if (sdkJob == null || sdkJob?.isActive == false) return@launch
            // collect handles values one at a time, so a whole retry loop finishes before the next
            // gray value is processed.
            PangolinOpenGrayUtils.grayFlow.collect {
                onOpenGrayValue(it)
            }
        }
    }

    private suspend fun onOpenGrayValue(openGrayValue: Boolean?) {
        LogUtils.log(LOG_TAG, "initSdk OpenGray = $openGrayValue")

        // Blocked or non-true values return without touching either SDK. A later emission of true
        // starts the loop fresh.
        if (PangolinLoginUtils.isInitBlocked()) {
            return
        }
        if (openGrayValue != true) return

        // There are at most 5 passes, each waiting 3 seconds. If the ad SDK is ready on the first
        // pass, the drama SDK starts, the loop waits 3 s, requests permission, notifies the login
        // utils and breaks. If it never becomes ready, the loop gives up after roughly 15 s plus
        // the start waits.
        for (retry in 0 until 5) {
            // A newer initSdk call cancels this job, so a superseded loop stops here; delay also
            // throws if cancellation happens while waiting.
            if (sdkJob == null || sdkJob?.isActive == false) return

            LogUtils.log(LOG_TAG, "initSdk isSdkReady1 = ${TTAdSdk.isSdkReady()}")
            if (!TTAdSdk.isSdkReady()) {
                // runCatching would swallow job cancellation, so CancellationException is
                // rethrown. Other failures are ignored, and readiness is checked again below.
                runCatching { startTtAdSdkSuspend() }.onFailure { if (it is CancellationException) throw it }
            }

            LogUtils.log(LOG_TAG, "initSdk isSdkReady2 = ${TTAdSdk.isSdkReady()}")
            if (TTAdSdk.isSdkReady()) {
                startDjxSdk()
            }

            // 每3秒检查一次
            delay(3000L)

            if (TTAdSdk.isSdkReady()) {
                // The permission request is skipped on audit builds, but onAdSdkReady still runs.
                if (!VzanSPUtils.isAuditVersion) {
                    TTAdSdk.getAdManager().requestPermissionIfNecessary(AppContextHolder2.getApplication())
                }
                PangolinLoginUtils.onAdSdkReady()
            }

            if (TTAdSdk.isSdkReady()) break
            if (sdkJob == null || sdkJob?.isActive == false) return
            if (retry + 1 >= 5) break
        }
    }

    /**
     * 初始化穿山甲广告 SDK；存在内容提供者时不处理。
     */
    fun initTtAdSdk() {
         // The coroutine is not stored in sdkJob, so initSdk cannot cancel it. It neither starts
         // the drama SDK nor updates the ready state, and the start result is discarded.
         if (PangolinContentRuntime.provider != null) return
         CoroutineScope(Dispatchers.Main).launch {
             if (!TTAdSdk.isSdkReady()) {
                 TTAdSdk.init(AppContextHolder2.getApplication(), buildTtAdConfig())
                 startTtAdSdkSuspend()
             }
         }
    }

    /** 构造 StateFlow：暴露短剧 SDK 启动结果 */
    private fun createSdkReadyFlow(): StateFlow<Boolean?> {
        return sdkReadyState.asStateFlow()
    }

    /** 设置当前初始化是否成功 */
    private fun setSdkReady(isSuccess: Boolean) {
        // Called from SDK and provider callbacks; writing MutableStateFlow.value is thread-safe.
        sdkReadyState.value = isSuccess
    }

    /** 创建 StateFlow：初始化状态默认为未启动 */
    private fun createSdkReadyState(): MutableStateFlow<Boolean?> {
        return MutableStateFlow(null)
    }

    /**
     * 存在内容提供者时更新穿山甲 SDK 当前启动状态。
     */
    fun updateSdkReady(isReady: Boolean) {
        // Only provider mode accepts outside updates; in local mode onDjxStartResult owns the
        // state.
        if (PangolinContentRuntime.provider != null) {
            setSdkReady(isReady)
        }
    }

    /** 清除播放视图的边距监听 */
    private fun clearInsetsListener(activity: Activity) {
        // Returns quietly when the screen has no play_view.
        val playView = activity.findViewById<ViewGroup>(R.id.play_view) ?: return
        ViewCompat.setOnApplyWindowInsetsListener(playView, null)
    }

    /** 为播放视图设置边距监听 */
    private fun applyInsetsListener(activity: Activity) {
        val playView = activity.findViewById<ViewGroup>(R.id.play_view) ?: return

        if (activity is DJXDramaDetailActivity) {
            SystemBarUtils.setupSystemBars(activity, false, false)
        }

        // Insets reach the listener on the view's next insets dispatch.
        ViewCompat.setOnApplyWindowInsetsListener(playView, insetsListener)
        // The login utils are notified on every resume, not only the first.
        PangolinLoginUtils.onDramaDetailResumed()
    }
}
