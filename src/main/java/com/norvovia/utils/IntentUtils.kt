/*
 * Opens the app's screens and routes links to them. Most functions build an Intent or call a
 * target activity's start helper. Topic links pass through a chain of checks: teen mode, a shared
 * click throttle, the Flutter goods-detail and short-video routes, and then either a native-player
 * check or the H5 topic page. Background work runs on short-lived CoroutineScope instances. Before
 * async work, the account from scanAccount, the zbId and the requestVersion from
 * LiveRoomsSwitchUtils are captured, and they are compared again afterwards so that stale results
 * are dropped. launchH5Topic holds the latest topic-dialog job, and scan-code outcomes are
 * published through mIntentScanAppCodeFlow.
 */
package com.norvovia.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.fragment.app.FragmentManager
import cn.jpush.android.api.JPushInterface
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.LogoutCleaner
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.AppMatchLinkBean
import com.norvovia.bean.LoginInfoEntity
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.controller.NativeLinkResolver
import com.norvovia.flutter.model.FlutterPageSpec
import com.norvovia.flutter.navigation.FlutterHostActivity
import com.norvovia.flutter.navigation.ShortVideoRoutes
import com.norvovia.ui.HomeActivity
import com.norvovia.ui.activity.ManageSettingsActivity
import com.norvovia.ui.activity.PushSetActivity
import com.norvovia.ui.activity.QRCodeActivity
import com.norvovia.ui.activity.ScannerActivity
import com.norvovia.ui.activity.SoftwareSettingsActivity
import com.norvovia.ui.login.BindInvitationCodeActivity
import com.norvovia.ui.login.BindWxPhoneActivity
import com.norvovia.ui.login.LoginActivity
import com.norvovia.ui.web.AgentActivity
import com.norvovia.ui.web.H5TopicLiveActivity
import com.norvovia.ui.web.PrivacyPolicyActivity
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.videoCache.ui.DownloadActivity
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import vzan.live.chuan_shan_jia.utils.PangolinLoginUtils
import vzan.live.chuan_shan_jia.utils.PangolinOpenGrayUtils
import xyz.doikki.norvovia.export

object IntentUtils {

    internal const val TAG = "IntentUtils"

    /**
     * Holds the Job returned by the latest showH5TopicInDialog or showH5TopicInDialog2 launch. A
     * Job is a CoroutineContext element, so the cancel() extension cancels that job before a new
     * one is stored here.
     */
    var launchH5Topic: CoroutineContext? = null

    /**
     * 软件设置页
     */
    fun startSoftwareSettingsActivity(mContext: Context) {
        mContext.startActivity(Intent(mContext, SoftwareSettingsActivity::class.java))
    }

    /**
     * 消息推送配置页
     */
    fun startPushSetActivity(mContext: Context) {
        val intent = Intent(AppContextHolder2.getContext(), PushSetActivity::class.java)
        mContext.startActivity(intent)
    }

    /**
     * 管理栏设置界面
     */
    fun startManageSettingsActivity(mContext: Context) {
        mContext.startActivity(Intent(mContext, ManageSettingsActivity::class.java))
    }

    /**
     * 预览app协议内容
     * @param mContext Context
     * @param url 隐私协议链接
     */
    fun startPrivacyPolicyActivity(mContext: Context, url: String) {
        PrivacyPolicyActivity.start(mContext, url, false)
    }

    /**
     * 跳转到应用市场
     */
    fun jumpToAppMarket(context: Context, downloadUrl: String?) {
        try {
            // The market URI is built from the application package name. If no store app handles
            // it, startActivity throws and the catch falls back to the browser. NEW_TASK allows a
            // non-activity context to start it.
            val uri = Uri.parse("market://details?id=${AppContextHolder2.getContext().packageName}")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Exception) {
            // 备用方案：使用浏览器打开下载链接
            jumpToBrowserUpdate(context, downloadUrl)
        }
    }

    /**
     * 跳转到浏览器进行更新
     */
    fun jumpToBrowserUpdate(context: Context, downloadUrl: String?) {
        try {
            // A null downloadUrl leaves the Intent with no data. Any exception thrown while
            // starting the activity ends in the toast below.
            val uri = if (downloadUrl != null) Uri.parse(downloadUrl) else null
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Exception) {
            ToastUtil.show("无法打开更新页面，请手动访问应用商店")
        }
    }


    /**
     * 注销登录
     */
    fun logout(mContext: Activity) {
        //注销当前用户设置的推送别名
        JPushInterface.deleteAlias(mContext, 1)
        // 清空极光推送标签
        JPushInterface.cleanTags(AppContextHolder2.getContext(), 1)
        // 清除穿山甲的登录信息
        PangolinLoginUtils.logout()
        //清空灰度开关信息
        PangolinOpenGrayUtils.clearGrayState()

        // 审核模式状态
        var isAudit = VzanSPUtils.isAuditVersion
        // 清除主播列表数据
        LiveRoomsSwitchUtils.clear()
        // 清除用户信息
        VzanSPUtils.clearLoginMessage(AppContextHolder2.getContext())
        // The audit flag is read into isAudit before clearLoginMessage and LogoutCleaner run, and
        // it is written back afterwards, so it survives logout. onAuditVersion must run after that
        // restore so it sees the kept value.
        LogoutCleaner.clear(mContext)
        // 还原审核模式状态
        VzanSPUtils.setAuditVersion(isAudit)
        // 重置审核数据，之后使用这个数据获取直播间
        LiveRoomsSwitchUtils.onAuditVersion()
        VzanSPUtils.setProtocolShown()

        PangolinOpenGrayUtils.clearGrayState()
        //用户退出清除旧的消息数量
        CoroutineScope(Dispatchers.Main).launch {
            // This runs on Main after all the synchronous clearing. The message-count clear is
            // called before logoutToGuidance inside the same coroutine.
            VzanApplyNavigation.navigateToClearNewsMessage(mContext)
            logoutToGuidance(mContext)
        }
    }

    /**
     * 检测是否为有效的话题链接
     * @param context
     * @param url
     */
    fun checkUserNativePlayer(context: Activity, url: String) {
        // The lookup runs on IO. A null or unsuccessful entity opens the H5 topic page on Main,
        // and a successful entity makes this function open nothing itself.
        CoroutineScope(Dispatchers.IO).launch {
            LogUtils.i(TAG, "checkUserNativePlayer url == $url")
            val entity = VzanApplyNavigation.navigateToCheckUserNativePlayer(context, url)
            withContext(Dispatchers.Main) {
                if (entity == null || !entity.isSuccess) {
                    H5TopicLiveActivity.start(context, url)
                }
            }
        }
    }

    /**
     * 获取话题信息并跳转话题界面；话题ID无效时直接打开链接
     * @param context
     * @param topicId
     * @param url
     * @param isGray
     */
    fun getTopicInfo(context: Activity, topicId: String, url: String, isGray: Boolean = true) {
        LogUtils.i(TAG, "topicId==$topicId")
        // "", "0" and the literal "null" all count as a missing topic id. Event 7102 is uploaded,
        // with any upload exception swallowed, and the URL opens directly as an H5 page.
        if (topicId.isEmpty() || topicId == "0" || topicId == "null") {
            try {
                LogUploadInfoUtils.uploadInfo(7102, "0", 0, "&event=H5Player&info=获取不到话题-$topicId&isGray=$isGray&url=$url&playerVersion=${export.GetVersion()}")
            } catch (ex: Exception) {
            }
            LogUtils.i(TAG, "getTopicInfo== topicId is $topicId")
            H5TopicLiveActivity.start(context, url)
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                // Only a non-null failed response is acted on, so a null or successful entity ends
                // the coroutine here. The eCode DataNull or DataError clears newLiveID and stops,
                // while any other failure tries switching to the current zbId.
                var entity = VzanApplyNavigation.navigateToGetTopicInfo(context, topicId, url, isGray)
                if (entity != null && !entity.isSuccess) {
                    try {
                        if (entity.eCode == "DataNull" || entity.eCode == "DataError") {
                            LiveRoomsSwitchUtils.newLiveID = ""
                            return@launch
                        }
                    } catch (ciex: CancellationException) {
                        return@launch  // 任务被取消，直接结束协程
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                    // 用户切换悬浮窗逻辑
                    val info = LiveRoomsSwitchUtils.doSwitch(LiveRoomsSwitchUtils.getZBId() ?: "", null)
                    // If the switch produced the room already stored as newLiveID, nothing more is
                    // shown. Otherwise, on Main, the new-room dialog appears for info, or the URL
                    // opens when info is null.
                    if (LiveRoomsSwitchUtils.newLiveID == info?.mShopSwitch?.id) {
                        return@launch  // 直播间页面成功刷新，不需要再show new
                    }

                    withContext(Dispatchers.Main) {
                        info?.let {
                            LiveRoomsSwitchUtils.showNewLiveDiglog(
                                context, it.mShopSwitch, "");
                        } ?: run {
                            // 处理 info 为 null 的逻辑
                            H5TopicLiveActivity.start(context, url)
                        }
                    }
                }
            }
        }

    }

    /**
     * The teen-mode check runs before the throttle, so a blocked call does not consume a click.
     * isTopicFastClick(2000) records accepted times: a call at 10000 ms elapsed proceeds, a call
     * at 11500 ms returns silently (1500 < 2000), and a call at 12100 ms proceeds.
     */
    fun startH5TopicLiveActivity(context: Activity, url: String, fromDialog: Boolean = false) {
        // 青少年模式下不允许查看话题，提示并返回
        if (TeenModeManager.isTopicShow) {
            ToastUtil.show("当前处于青少年模式下，请勿查看敏感内容")
            return
        }
        if (isTopicFastClick(2000)) return

        // 优先走 Flutter 路由：链接能解析出页面时拉起 Flutter 页面
        NativeLinkResolver.resolveGoodsDetail(url, LiveRoomsSwitchUtils.getZBId(), fromDialog)?.let { uri ->
            startFlutterActivity(context, FlutterPageSpec(uri.route, "scan", uri.arguments))
            return
        }

        // 其次走 Flutter 短视频路由：链接能匹配时拉起 Flutter 页面
        ShortVideoRoutes.fromUrl(url, LiveRoomsSwitchUtils.getZBId() ?: "")?.let {
            startFlutterActivity(context, it)
            return
        }

        // 判断是否是话题链接
        if (WebViewConfig.isTopicPageUrl(url)) {
            LogUtils.i(TAG, "startH5TopicLiveActivity==话题链接，checkUserNativePlayer")
            checkUserNativePlayer(context, url)
        } else {
            LogUtils.i(TAG, "startH5TopicLiveActivity==不是话题链接，直接拉起链接")
            H5TopicLiveActivity.start(context, url)
        }
    }


    fun showH5TopicInDialog(
        supportFragmentManager: FragmentManager,
        link: String?
    ) {
        if (link == null || link.isEmpty()) {
            return
        }

        // Starting a new dialog lookup cancels the pending one, so only the latest link can open a
        // page.
        launchH5Topic?.cancel()

        // These snapshots are taken before the request. Comparing them afterwards discards a
        // result that arrives after the user switched account or room, or after another room
        // request bumped requestVersion.
        val accountId = scanAccount()
        val requestVersion = LiveRoomsSwitchUtils.requestVersion
        val currentZbId = LiveRoomsSwitchUtils.getZBId()

        launchH5Topic = CoroutineScope(Dispatchers.IO).launch {
            val entity = VzanApplyNavigation.navigateToGetTopicInfoByNet(link, link)
            // The network call may return after cancellation, and this check stops a superseded
            // job from opening anything.
            if (!isActive) {
                return@launch // 协程被取消 -> 退出
            }

            if (entity != null && entity.isSuccess) {
                // 1. 检查账户是否切换
                if (accountId != scanAccount()) return@launch
                // 2. 检查异步获取数据期间直播间是否已切换
                if (currentZbId != LiveRoomsSwitchUtils.getZBId() || requestVersion != LiveRoomsSwitchUtils.requestVersion) return@launch

                withContext(Dispatchers.Main) {
                    // The activity is taken from the first fragment in the manager. With no
                    // fragments, or a detached fragment, nothing opens. fromDialog=true is
                    // forwarded to the goods-detail resolver.
                    val activity = supportFragmentManager.fragments.firstOrNull()?.activity ?: return@withContext
                    startH5TopicLiveActivity(activity, link, true)
                }
            }
        }
    }

    /**
     * Holds the elapsedRealtime of the last accepted click. Starting at 0 means the first call
     * passes once uptime exceeds the interval.
     */
    private var lastClickTime : Long = 0

    /**
     * 快速点击
     */
    @JvmStatic
    fun isTopicFastClick(interval: Int = 200): Boolean {
        // elapsedRealtime counts from boot and is unaffected by wall-clock changes. A rejected
        // call returns before updating lastClickTime, so rapid repeated taps do not extend the
        // window. Every caller shares this one timestamp whatever interval it passes.
        val currentTime = SystemClock.elapsedRealtime()
        val timeInterval = currentTime - lastClickTime
        if (timeInterval < interval) {
            return true
        }
        lastClickTime = currentTime
        return false
    }

    /**
     * This follows the same flow as showH5TopicInDialog but has no account, zbId or requestVersion
     * comparison. It shares launchH5Topic, so calling either variant cancels the other's pending
     * job.
     */
    fun showH5TopicInDialog2(
        supportFragmentManager: FragmentManager,
        link: String?
    ) {
        LogUtils.log("=======打开话题弹窗==111=" + link)

        if (link == null || link.isEmpty()) {
            return
        }

        LogUtils.log("=======打开话题弹窗===" + link)
        LogUtils.log("=======打开话题弹窗=555==" + link)

        launchH5Topic?.cancel()

        launchH5Topic = CoroutineScope(Dispatchers.IO).launch {

            val entity = VzanApplyNavigation.navigateToGetTopicInfoByNet(link, link)
            LogUtils.log("=======打开话题弹窗=====666=" + entity)

            if (!isActive) return@launch // 协程被取消 -> 退出

            if (entity != null && entity.isSuccess) {
                LogUtils.log("=======打开话题弹窗=====777=" + entity)
                withContext(Dispatchers.Main) {
                    val activity = supportFragmentManager.fragments.firstOrNull()?.activity ?: return@withContext
                    startH5TopicLiveActivity(activity, link, true)
                }
            }
        }
    }


    fun startAgentActivity(context: Activity, url: String, title: String?) {
        AgentActivity.start(context, url, title, true)
    }

    /**
     * Whether [uri] is a link that opens an H5 topic from outside the app: h5Type 002 (topic in a
     * popup) or 003 (topic page).
     */
    fun isExternalOpenH5(uri: Uri?): Boolean =
        uri != null && uri.isHierarchical && uri.getQueryParameter("h5Type") in setOf("002", "003")

    fun startLoginActivity(context: Context, hidBackBtn: Boolean = false) {
        val intent = Intent(context, LoginActivity::class.java)
        // LoginActivity reads the flag under the key "key_hide_back_btn".
        intent.putExtra("key_hide_back_btn", hidBackBtn)
        context.startActivity(intent)
    }

    fun startDownloadManagerActivity(mContext: Context) {
        mContext.startActivity(Intent(mContext, DownloadActivity::class.java))
    }

    fun startBindInvitationCodeActivity(context: Context, type: Boolean) {
        val intent = Intent(context, BindInvitationCodeActivity::class.java)
        intent.putExtra("type", type)
        context.startActivity(intent)
    }

    fun startBindWxPhoneActivity(mContext: Context, mLoginInfoEntity: LoginInfoEntity, type: Int) {
        val intent = Intent(mContext, BindWxPhoneActivity::class.java)
        intent.putExtra("type", type)
        // The putExtra overload chosen here requires LoginInfoEntity to be Parcelable or
        // Serializable.
        intent.putExtra("loginInfoEntity", mLoginInfoEntity)
        mContext.startActivity(intent)
    }

    fun startHomeActivity(context: Context) {
        context.startActivity(Intent(context, HomeActivity::class.java))
    }

    /**
     * CLEAR_TASK together with NEW_TASK empties the existing task and makes HomeActivity its new
     * root, so no screens from the previous account stay on the back stack.
     */
    fun startHomeActivityByAccountChanged(context: Context) {
        val intent = Intent(context, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }

    /**
     * This only builds the Intent and leaves launching to the caller. The scanner class is chosen
     * by the current value of ConfigUtils.mOpenCVQRCode.
     */
    fun startQRCodeScan(context: Context): Intent {
        return if (ConfigUtils.mOpenCVQRCode.value) {
            Intent(context, QRCodeActivity::class.java)
        } else {
            Intent(context, ScannerActivity::class.java)
        }
    }

    fun startFlutterActivity(context: Context, pageSpec: FlutterPageSpec) {
        context.startActivity(FlutterHostActivity.createIntent(context, pageSpec))
    }

    /**
     * 启动引导页。
     *
     * @return 当前应用版本是否首次启动。
     */
    suspend fun startGuidanceActivity(context: Context): Boolean? =
        suspendCoroutine { continuation ->
            CoroutineScope(Dispatchers.Main).launch {
                // suspendCoroutine suspends the caller until this Main coroutine resumes it once
                // with the guidance result. The launched scope is separate from the caller, and
                // the suspension is not cancellable.
                val isFirst = VzanApplyNavigation.navigateToStartGuidangePage(context)
                continuation.resume(isFirst)
            }
        }


    /**
     * 处理剪切板内容。
     */
    fun getClipboardData() {
        // This is fire-and-forget on IO: the caller gets no result or completion signal.
        CoroutineScope(Dispatchers.IO).launch {
            VzanApplyNavigation.navigateToGetClipboardData()
        }
    }

    /**
     * The flow has no replay or buffer. An emit with no collectors is lost, and with collectors it
     * suspends until each one receives the value.
     */
    val mIntentScanAppCodeFlow: MutableSharedFlow<Boolean> by lazy {
        MutableSharedFlow()
    }

    internal suspend fun invokeScanAppCode(scanCode: String, currentZbId: String, codeStateScope: Triple<String, String, Boolean>) {
        // 1) 协程是否仍有效；2) 账户未变；3) zbId 未变 -> 否则忽略结果
        if (!coroutineContext.isActive) return
        // codeStateScope is the caller's earlier scanAccount snapshot. A change in user id, union
        // id or audit flag discards the scan.
        if (codeStateScope != scanAccount()) return
        if (currentZbId != LiveRoomsSwitchUtils.getZBId()) return

        // This runs after the equality check, so a blank zbId that still matches the current one
        // gets a toast instead of a request.
        if (currentZbId.isBlank()) {
            ToastUtil.show("直播间ID为空，无法绑定")
            return
        }

        withContext(Dispatchers.IO) {
            // A null match ends silently with no emission. Otherwise true is emitted whenever
            // saveZbId returns non-null, and that includes returning the unchanged currentZbId
            // when the bean has no target.
            val bean = VzanApplyNavigation.navigateToMatchAppLink(scanCode) ?: return@withContext
            val switchedZbId = saveZbId(bean, codeStateScope, currentZbId, LiveRoomsSwitchUtils.requestVersion)
            mIntentScanAppCodeFlow.emit(switchedZbId != null)
        }
    }

    // 按扫码匹配结果切换直播间，返回切换后的 zbId
    internal suspend fun saveZbId(dataBean: AppMatchLinkBean, codeStateScope: Triple<String, String, Boolean>, currentZbId: String?, rVersion: Long): String? {
        // The guards are repeated because the switch request uses the requestVersion read at call
        // time. Any change since then makes the result stale, and null is returned.
        if (!coroutineContext.isActive) return null
        if (codeStateScope != scanAccount()) return null
        if (currentZbId != LiveRoomsSwitchUtils.getZBId() || rVersion != LiveRoomsSwitchUtils.requestVersion) return null

        // 获取待切换的 zbId：优先用接口返回的 zbId，否则用 paramValue（且 paramGroup 为 zbid）
        val targetZbId = (dataBean.zbId?.takeIf { it.isNotBlank() && it != "0" }
            ?: dataBean.paramValue?.takeIf { dataBean.paramGroup == "zbid" && it.isNotBlank() && it != "0" })
            ?: return currentZbId  // 无待切换目标 -> 返回当前 zbId

        return try {
            // doSwitch is given rVersion as its launchVersion. Activity is checked again after it
            // returns because the switch can outlast the caller.
            val info: MainLiveRoomInfo? = LiveRoomsSwitchUtils.doSwitch(targetZbId, launchVersion = rVersion)
            if (!coroutineContext.isActive) return null
            val switched = info?.mShopSwitch?.id
            // 切换成功且账户、zbId 未变时返回新 zbId，否则返回 null
            if (switched != null && codeStateScope == scanAccount() && switched == LiveRoomsSwitchUtils.getZBId()) switched else null
        } catch (ciex: CancellationException) {
            null
        } catch (ex: Exception) {
            if (coroutineContext.isActive && codeStateScope == scanAccount()) ToastUtil.show("切换直播间失败，请稍后重试")
            null
        }
    }

    // 当前账户标识，用于判断异步期间账户是否切换
    internal fun scanAccount(): Triple<String, String, Boolean> = Triple(VzanSPUtils.getUserId(), VzanSPUtils.getUnionId(), VzanSPUtils.isAuditVersion)


}
