/*
 * Runs a web-view screen's account-change, scan-to-bind, room-switch, command-recognition and
 * message-setting requests on coroutines, and reports results through shared flows, toasts or bus
 * events. Many paths capture the (userId, unionId, audit flag) triple, and often the current room
 * id or switch version, before suspending. They compare these again afterwards, so a result that
 * arrives after an account or room change is dropped. Account changes are serialized by a
 * class-wide token in the companion object: accountChanged takes it, and releaseToken clears it
 * only for the exact holder. Most launching methods call showLoading first and dismissLoading once
 * the network call returns or throws.
 */
package com.norvovia.viewmodel

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import cn.jpush.android.api.JPushInterface
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.utils.BusRegistry
import com.vellevik.lib_base.utils.GsonUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.bean.AppMatchLinkBean
import com.norvovia.bean.AppPlayerTopicInfoBean
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.dialog.PushDialog
import com.norvovia.flutter.bridge.FlutterBridgeRegistry
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.JPushNotificationUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BaseWebViewViewModel: BaseViewModel() {
    internal val TAG = "BaseWebViewViewModel"
    var scanType: String? = "1"
    var pathCache: String? = null
    var rawUrl: String? = null

    /**
     * These lazily created flows have no replay or buffer, so emit suspends until every current
     * collector takes the value, and a value emitted with no collector is lost.
     */
    val topicFlow: MutableSharedFlow<AppPlayerTopicInfoBean> by lazy {
        MutableSharedFlow()
    }
    val historyFlow: MutableSharedFlow<HistoryTopicBean> by lazy {
        MutableSharedFlow()
    }
    /**
     * getMsgSetting emits true here when there is no setting or the live alert is off; otherwise
     * it emits whether the current room lacks its own subscription.
     */
    val switchFlow: MutableSharedFlow<Boolean> by lazy {
        MutableSharedFlow()
    }
    /**
     * Emits true after a successful bind to the room that is still current.
     */
    val bindFlow: MutableSharedFlow<Boolean> by lazy {
        MutableSharedFlow()
    }
    val cookieFlow: MutableSharedFlow<CookieBean> by lazy {
        MutableSharedFlow()
    }

    /**
     * resetState sets these three fields back to 0 and false together.
     */
    var errorCount = 0
    var switching = false
    var pendingSwitch = false
    var matchUrl: String? = null

    // 本实例当前持有的账号变更 token
    private var pendingToken: Any? = null

    /**
     * 取 (userId, unionId, isAuditVersion) 三元组作为分支判定依据。
     */
    internal fun getUserTriple(): Triple<String, String, Boolean> =
        Triple(
            com.vellevik.lib_base.utils.VzanSPUtils.getUserId(),
            com.vellevik.lib_base.utils.VzanSPUtils.getUnionId(),
            com.vellevik.lib_base.utils.VzanSPUtils.isAuditVersion
        )

    /**
     * 账号变化处理：同一时间只放行一轮，其余调用直接忽略。
     */
    fun accountChanged(cookieVal: String) {
        // 作用域已取消时直接忽略
        if (!viewModelScope.isActive) return
        // A fresh object serves as an identity token; release compares with ===, so only this
        // call's token can clear the shared one.
        val localToken = Any()
        // Locks on the class rather than the instance because sessionToken is shared by every
        // instance; a call made while any round is active returns here without showing loading.
        synchronized(BaseWebViewViewModel::class.java) {
            // 已有一轮账号变更在处理中 → 丢弃
            if (sessionToken != null) return
            sessionToken = localToken
            // Stored per instance so releaseCurrentToken can free the token without this local
            // reference.
            pendingToken = localToken
        }
        showLoading()

        val capturedTriple = getUserTriple()
        // The handler gets this flag; while it stays false the token is released when the job
        // ends, and once true the token stays held until releaseToken or releaseCurrentToken is
        // called.
        val succeeded = Ref.BooleanRef()
        val job = viewModelScope.launch {
            // The handler object is called like a function, with the launched coroutine scope as
            // its argument.
            AccountChangedHandler(cookieVal, capturedTriple, this@BaseWebViewViewModel, succeeded)(this)
        }
        // 未成功下发时释放 token，避免阻塞后续账号变更
        job.invokeOnCompletion {
            // invokeOnCompletion runs on normal finish, on exception and on cancellation, so a
            // failed round cannot keep the token.
            if (!succeeded.element) {
                releaseToken(localToken)
            }
        }
    }

    /**
     * If this instance holds no token, pendingToken is null and the call changes nothing.
     */
    fun releaseCurrentToken() {
        releaseToken(pendingToken)
    }

    /**
     * 释放指定 token：仅当 [token] 确实等于当前 sessionToken 时才清空，避免旧协程误释放新一轮账号的 token。
     */
    fun releaseToken(token: Any?) {
        // Uses the same class-wide lock as accountChanged, so taking and releasing the token
        // cannot interleave.
        synchronized(BaseWebViewViewModel::class.java) {
            if (token != null && sessionToken === token) {
                sessionToken = null
            }
            // Cleared whenever it matches, even if sessionToken already belongs to another round.
            if (pendingToken === token) {
                pendingToken = null
            }
        }
    }

    fun scanAppCode(path: String, zbId: String? = null) {
        showLoading()
        val capturedTriple = getUserTriple()
        // Snapshot of the current room, checked before and after the request to drop results from
        // a room switch.
        val readZbId = LiveRoomsSwitchUtils.getZBId()
        // A null or blank argument falls back to the current room; e.g. scanAppCode(p, " ") binds
        // to getZBId().
        val requestZbId: String = if (zbId.isNullOrBlank()) {
            LiveRoomsSwitchUtils.getZBId()
        } else {
            zbId
        }
        // 直播间ID为空 → 关 loading + 提示
        if (requestZbId.isBlank()) {
            dismissLoading()
            ToastUtil.showToast("\u76f4\u64ad\u95f4ID\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u7ed1\u5b9a")
            return
        }
        viewModelScope.launch {
            try {
                // 账号或直播间已变 → 静默丢弃
                if (getUserTriple() != capturedTriple || readZbId != LiveRoomsSwitchUtils.getZBId()) {
                    dismissLoading()
                    return@launch
                }
                val body = hashMapOf("path" to path, "zbId" to requestZbId)
                val bean = AppManager.scanAppCode(body)
                // Loading is dismissed before the staleness checks, so it closes even when the
                // result is dropped.
                dismissLoading()

                // 请求返回时账号或直播间已变 → 丢弃绑定结果
                if (getUserTriple() != capturedTriple) return@launch
                if (readZbId != LiveRoomsSwitchUtils.getZBId()) return@launch

                if (!bean.isSuccess) {
                    ToastUtil.showMessage(bean.msg)
                    return@launch
                }
                ToastUtil.showMessage("\u7ed1\u5b9a\u6210\u529f")
                // The room was just verified unchanged, so this only tells whether an explicit
                // zbId was the current room; e.g. zbId "42" while the current room is "7" takes
                // the bus-event branch.
                if (requestZbId == LiveRoomsSwitchUtils.getZBId()) {
                    FlutterBridgeRegistry.notifyAgentBoundToAll()
                    bindFlow.emit(true)
                } else {
                    // 绑定的不是当前直播间 → 通知当前间刷新
                    BusRegistry.post(MessageEvent(655378, 0))
                }
            } catch (e: CancellationException) {
                // Cancellation is caught before Exception so it closes loading without the
                // network-error toast.
                dismissLoading()
            } catch (e: Exception) {
                dismissLoading()
                ToastUtil.showToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
            }
        }
    }

    /**
     * 扫码回传绑定核心请求，每一步都校验协程、页面、账号与直播间是否仍有效。
     */
    internal suspend fun invokeScanAppCode(
        fragment: Fragment,
        activity: FragmentActivity,
        path: String,
        zbId: String,
        scannedZbId: String?,
        capturedTriple: Triple<String, String, Boolean>
    ) {
        if (!currentCoroutineContext().isActive || activity.isFinishing || activity.isDestroyed ||
            capturedTriple != getUserTriple()
        ) return
        // This check comes before the blank check, so a blank zbId toasts only when the current
        // room id is also blank; with zbId "" and current "7" the call returns silently.
        if (zbId != LiveRoomsSwitchUtils.getZBId()) return
        if (zbId.isBlank()) {
            ToastUtil.showToast("\u76f4\u64ad\u95f4ID\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u7ed1\u5b9a")
            return
        }

        try {
            // Checked again inside try, right before the request is sent.
            if (!currentCoroutineContext().isActive || activity.isFinishing || activity.isDestroyed ||
                capturedTriple != getUserTriple() || zbId != LiveRoomsSwitchUtils.getZBId()
            ) return
            val body = hashMapOf("path" to path, "zbId" to zbId)
            val bean = AppManager.scanAppCode(body)

            // 绑定完成后再次校验，避免网络返回时已切账号或切间
            if (!currentCoroutineContext().isActive || activity.isFinishing || activity.isDestroyed ||
                capturedTriple != getUserTriple() || zbId != LiveRoomsSwitchUtils.getZBId()
            ) return

            if (!bean.isSuccess) {
                ToastUtil.showMessage(bean.msg)
                return
            }
            ToastUtil.showMessage("\u7ed1\u5b9a\u6210\u529f")
            // 扫码期间切过间或 Fragment 已 detach → 通过事件通知刷新
            if (scannedZbId != zbId || !fragment.isAdded) {
                BusRegistry.post(MessageEvent(655378, 0))
                return
            }
            FlutterBridgeRegistry.notifyAgentBoundToAll()
            bindFlow.emit(true)
        } catch (e: CancellationException) {
            // 协程取消 → 静默丢弃
        } catch (e: Exception) {
            // 仅上下文仍有效且仍为当前账号、当前间时才提示
            if (currentCoroutineContext().isActive && capturedTriple == getUserTriple() &&
                !activity.isFinishing && !activity.isDestroyed && zbId == LiveRoomsSwitchUtils.getZBId()
            ) {
                // The toast is skipped when the failure comes from a page or account that is no
                // longer current.
                ToastUtil.showToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
            }
        }
    }

    fun onScanQrcode(fragment: Fragment, url: String, region: String = "0") {
        // With no host activity the call returns before loading is shown.
        val activity = fragment.activity ?: return
        // The version and room id are read before any work, so the task can detect a switch that
        // happens while it runs.
        val requestVersion = LiveRoomsSwitchUtils.requestVersion
        val zbId = LiveRoomsSwitchUtils.getZBId()

        // 调试 scheme → 直接打开 H5 页面
        if (url.startsWith("vzantest://")) {
            val replace = url.replace("vzantest://", "https://")
            ToastUtil.showMessage("\u6253\u5f00\u94fe\u63a5\uff1a$replace")
            IntentUtils.startH5TopicLiveActivity(activity, replace)
            return
        }
        if (url.startsWith("h5debug://")) {
            val replace = url.replace("h5debug://", "http://")
            ToastUtil.showMessage("\u6253\u5f00\u94fe\u63a5\uff1a$replace")
            IntentUtils.startH5TopicLiveActivity(activity, replace)
            return
        }
        if (url.startsWith("h5debugs://")) {
            val replace = url.replace("h5debugs://", "https://")
            ToastUtil.showMessage("\u6253\u5f00\u94fe\u63a5\uff1a$replace")
            IntentUtils.startH5TopicLiveActivity(activity, replace)
            return
        }

        showLoading()
        val capturedTriple = getUserTriple()
        // 调用后台接口匹配扫码链接，按匹配到的链接类型打开页面、切换直播间或绑定代理
        activity.lifecycleScope.launch {
            // Launched on the activity's lifecycleScope, not viewModelScope, so the task is
            // cancelled when the activity is destroyed.
            ScanQrcodeTask(zbId, url, region, capturedTriple, this@BaseWebViewViewModel, activity, requestVersion, fragment)(this)
        }
    }

    /**
     * 扫码保存直播间。
     *
     * @return 是否得到了可用的直播间。
     */
    internal suspend fun saveZbId(
        bean: AppMatchLinkBean,
        capturedTriple: Triple<String, String, Boolean>,
        activity: FragmentActivity,
        capturedZbId: String?,
        capturedVersion: Long
    ): Boolean {
        // True for any non-null result, including the current room when the link asks for no
        // switch.
        return switchScanRoom(bean, capturedTriple, activity, capturedZbId, capturedVersion) != null
    }

    /**
     * 按扫码结果切换直播间。
     *
     * @return 切换后的 zbId；无需切间时为当前 zbId；被丢弃或失败时为 null。
     */
    internal suspend fun switchScanRoom(
        bean: AppMatchLinkBean,
        capturedTriple: Triple<String, String, Boolean>,
        activity: FragmentActivity,
        capturedZbId: String?,
        capturedVersion: Long
    ): String? {
        // 协程取消/离开页面/账号已变 → 丢弃
        if (!currentCoroutineContext().isActive || capturedTriple != getUserTriple() ||
            activity.isFinishing || activity.isDestroyed
        ) return null
        // 间已切/版本失效 → 丢弃
        if (capturedZbId != LiveRoomsSwitchUtils.getZBId() || capturedVersion != LiveRoomsSwitchUtils.requestVersion) return null

        // 链接未带有效 zbId → 不切间，返回当前间
        val targetZbId = bean.zbId?.takeIf { it.isNotBlank() && it != "0" }
            ?: bean.paramValue?.takeIf { bean.paramGroup == "zbid" && it.isNotBlank() && it != "0" }
            ?: return LiveRoomsSwitchUtils.getZBId()

        // Reached only with a target: bean.zbId when non-blank and not "0", otherwise paramValue
        // under the same test when paramGroup is "zbid"; e.g. zbId "0", paramGroup "zbid",
        // paramValue "88" switches to "88".
        return try {
            // The version captured at scan time goes to doSwitch as launchVersion.
            val info = LiveRoomsSwitchUtils.doSwitch(targetZbId, launchVersion = capturedVersion)
            if (!currentCoroutineContext().isActive) return null

            // Success needs the switched id to equal the room that is current after the call, with
            // the account and activity still valid; any other outcome gives null.
            val newZbId = info?.mShopSwitch?.id
            if (newZbId != null && capturedTriple == getUserTriple() &&
                !activity.isFinishing && !activity.isDestroyed &&
                newZbId == LiveRoomsSwitchUtils.getZBId()
            ) {
                newZbId
            } else {
                null
            }
        } catch (e: CancellationException) {
            // Cancellation gives null with no toast.
            null
        } catch (e: Exception) {
            // 协程上下文仍有效 + 仍为当前账号 + activity 未销毁 → 提示切换失败
            if (currentCoroutineContext().isActive &&
                capturedTriple == getUserTriple() &&
                !activity.isFinishing && !activity.isDestroyed
            ) {
                ToastUtil.showToast("\u5207\u6362\u76f4\u64ad\u95f4\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
            }
            null
        }
    }

    fun showPushDialog(activity: FragmentActivity) {
        val dialog = object : PushDialog.PushActionListener {

            override fun onNegativeButtonClick(msgSettingBean: MsgSettingBean?, allowPush: Boolean) {
                // A stopped push service is resumed before the choice is handled, whatever the
                // user picked.
                if (JPushInterface.isPushStopped(AppContextHolder2.getContext())) {
                    JPushInterface.resumePush(AppContextHolder2.getContext())
                    viewModelScope.launch { }
                }
                // When push is not allowed, the setting is not saved; the system notification page
                // for the channel opens only if that channel is disabled.
                if (!allowPush) {
                    if (!JPushNotificationUtils.isChannelEnabled()) {
                        JPushNotificationUtils.openNewMsgSystemNotification(
                            activity,
                            JPushNotificationUtils.JPushChannelId
                        )
                    }
                    return
                }
                saveMsgSetting(msgSettingBean)
            }
        }
        PushDialog.create(dialog).show(activity.supportFragmentManager, "PushDialog")
    }

    fun resetState() {
        errorCount = 0
        pendingSwitch = false
        switching = false
    }

    /**
     * No loading is shown here, yet each exit path dismisses it.
     */
    fun getMsgSetting() {
        viewModelScope.launch {
            try {
                val rsp = AppManager.getMsgSetting(hashMapOf("appid" to "APP_ID_PLACEHOLDER"))
                dismissLoading()
                if (rsp.isSuccess) {
                    val msgSettingBean = rsp.data
                    if (msgSettingBean == null) {
                        switchFlow.emit(true)
                    } else {
                        VzanSPUtils.saveMsgSetting(msgSettingBean)
                        // The alert counts as enabled only when the value is non-null and not "0";
                        // null or "0" emits true.
                        val liveStreamAlert = msgSettingBean.liveStreamAlertEnable?.takeIf {
                            it != "0"
                        }
                        if (liveStreamAlert == null) {
                            switchFlow.emit(true)
                        } else {
                            val zbId: String? = LiveRoomsSwitchUtils.getZBId()
                            val liveSubscribe = msgSettingBean.liveSubscribe
                            // 当前直播间是否已单独订阅
                            var isRoomSubscribed = false
                            if (zbId != null && liveSubscribe != null) {
                                for (viewBean in liveSubscribe) {
                                    if (viewBean.zbId == zbId && viewBean.subscribeFlag == "1") {
                                        isRoomSubscribed = true
                                        break
                                    }
                                }
                            }
                            // Emits false only when an entry matches the current room with
                            // subscribeFlag "1"; e.g. room "7" with [{zbId "7", flag "0"}] emits
                            // true.
                            switchFlow.emit(!isRoomSubscribed)
                        }
                    }
                } else {
                    // A failed response with a null message shows nothing.
                    rsp.msg?.let { ToastUtil.showToast(it) }
                }
            } catch (e: CancellationException) {
                dismissLoading()
            } catch (e: Exception) {
                dismissLoading()
                ToastUtil.showToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
            }
        }
    }

    fun saveMsgSetting(bean: MsgSettingBean?) {
        showLoading()
        viewModelScope.launch {
            // The bean is serialized even when null; it is stored locally only after a successful
            // response and only if it is non-null.
            val rsp = AppManager.saveMsgSetting(GsonUtils.toJson2(bean))
            dismissLoading()
            if (rsp.isSuccess) {
                if (bean != null) {
                    VzanSPUtils.saveMsgSetting(bean)
                }
            } else {
                rsp.msg?.let { ToastUtil.showToast(it) }
            }
        }
    }

    /**
     * 口令识别。
     *
     * @param url 原始口令文本
     */
    fun getCommandRecognize(url: String) {
        showLoading()
        viewModelScope.launch {
            // The handler receives this view model and is called with no arguments inside the
            // launched coroutine.
            CommandRecognizeHandler(url, this@BaseWebViewViewModel)()
        }
    }

    companion object {

        // 全局账号变更 token，同一时间只允许一轮账号变更
        private var sessionToken: Any? = null
    }


}
