/*
 * Resolves a scanned QR link through a server match call and sends the user to the screen that the
 * returned link type calls for. The suspend invoke sends the source room id, the formatted link
 * and the region. It then drops the result if the coroutine, the host activity, the logged-in
 * account, the current room or the switch request version changed while it waited. A result that
 * is still current is logged, checked for success and dispatched on linkType: most types save the
 * room through the view model's saveZbId and then start an activity, while types 3 and 4 may first
 * ask for confirmation in a dialog. On every exit the finally block dismisses the loading
 * indicator.
 */
package com.norvovia.viewmodel

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.utils.GsonUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.api.AppManager
import com.norvovia.bean.AppMatchLinkBean
import com.norvovia.dialog.MessageDialog
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.ShareTokenLinkUtils
import com.norvovia.utils.TeenModeManager
import kotlin.Triple
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * The constructor values are the state captured when the scan happened; later checks compare the
 * room id, the account triple and the version against live state to spot a scan that another
 * action has replaced.
 */
internal class ScanQrcodeTask(
    private val sourceRoomId: String,
    private val url: String,
    private val region: String,
    private val expectedAccount: Triple<String, String, Boolean>,
    private val model: BaseWebViewViewModel,
    private val host: FragmentActivity,
    private val sourceVersion: Long,
    private val fragment: Fragment
) {
    /**
     * The scope is used only for isActive checks; the dialog confirmations launch in
     * host.lifecycleScope instead, so they can run after this call has returned.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val map = HashMap<String, String>()
            map["zbid"] = sourceRoomId
            map["link"] = ShareTokenLinkUtils.format(url)
            map["region"] = region
            // This suspends on the network; a thrown failure skips the rest and lands in the
            // generic catch below.
            val dataModel = AppManager.onAppMatchLink(map)
            // The response is discarded silently when the coroutine is no longer active, the
            // activity is going away, or the current user triple no longer equals the one
            // captured, so a stale result never navigates.
            if (!scope.isActive || host.isFinishing || host.isDestroyed || expectedAccount != model.getUserTriple()) {
                return
            }

            // A room switch that happened after the scan, seen as a different current room id or
            // requestVersion, also cancels the result.
            if (sourceRoomId != LiveRoomsSwitchUtils.getZBId() || sourceVersion != LiveRoomsSwitchUtils.requestVersion) {
                return
            }

            // Logging failures must not interrupt the scan flow
            try {
                // The log line records the serialized response together with the raw url, not the
                // formatted one that was sent.
                LogUploadInfoUtils.uploadInfo(
                    7007,
                    "0",
                    0L,
                    "&event=onAppMatchLink扫码&json=" + GsonUtils.toJson2(dataModel) + "&url=" + url
                )
            } catch (_: Exception) {
            }

            // On failure the server message is shown when present, otherwise a fixed fallback
            // text.
            if (!dataModel.isSuccess) {
                val msg = dataModel.msg
                if (msg != null) {
                    ToastUtil.m(msg)
                } else {
                    ToastUtil.m("接口异常")
                }
                return
            }
            // The nullable cast still throws if dataObj holds another type, and the generic catch
            // then handles it.
            val bean: AppMatchLinkBean? = dataModel.dataObj as AppMatchLinkBean?
            if (bean == null) {
                ToastUtil.m("dataObj为null")
                return
            }
            // A missing link becomes an empty string, so the concatenation and contains check
            // below never see null.
            val link: String = bean.link ?: ""

            when (bean.linkType) {
                "0" -> {
                    // In every branch that calls saveZbId, a false result ends the flow before any
                    // activity starts.
                    if (!model.saveZbId(bean, expectedAccount, host, sourceRoomId, sourceVersion)) {
                        return
                    }
                    IntentUtils.startH5TopicLiveActivity(
                        host,
                        link,
                        LiveRoomsSwitchUtils.isNativeHome()
                    )
                }

                "1" -> {
                    // Teen mode blocks type 1 before anything is saved.
                    if (TeenModeManager.isTopicShow) {
                        ToastUtil.m("当前处于青少年模式下，请勿查看敏感内容")
                        return
                    }
                    if (!model.saveZbId(bean, expectedAccount, host, sourceRoomId, sourceVersion)) {
                        return
                    }
                    IntentUtils.startH5TopicLiveActivity(
                        host,
                        link,
                        LiveRoomsSwitchUtils.isNativeHome()
                    )
                }

                "2" -> {
                    if (!model.saveZbId(bean, expectedAccount, host, sourceRoomId, sourceVersion)) {
                        return
                    }
                    val uidQuery =
                        if (link.contains("?")) {
                            "&uid=" + VzanSPUtils.getEncryId()
                        } else {
                            "?uid=" + VzanSPUtils.getEncryId()
                        }
                    IntentUtils.startAgentActivity(host, link + uidQuery, VzanSPUtils.getEncryId())
                }

                "3" -> {
                    val attr = bean.linkAttr
                    // The dialog appears only when linkAttr exists and isDifferentZb is the string
                    // "1"; otherwise the scan switches rooms directly.
                    if (attr != null && "1" == attr.isDifferentZb) {
                        MessageDialog.showStyledMessage(
                            host,
                            "识别到 " + attr.zbName + " 直播间代理码",
                            "您扫描的二维码属于 " + attr.zbName + " 直播间，继续操作将为您绑定该代理并切换至该直播间。",
                            "绑定并跳转",
                            "取消",
                            R.color.checkout_confirm_bg_color,
                            R.color.checkout_cancel_bg_color,
                            onConfirm = {
                                host.lifecycleScope.launch {
                                    // This runs only after the user confirms, when invoke has
                                    // already returned and dismissed the loading indicator.
                                    ScanQrcodeHandler(
                                        viewModel = model,
                                        bean = bean,
                                        expectedAccount = expectedAccount,
                                        host = host,
                                        sourceRoomId = sourceRoomId,
                                        sourceVersion = sourceVersion,
                                        fragment = fragment,
                                        link = link
                                    )()
                                }
                            },
                            onCancel = { }
                        )
                        // Returning here leaves the rest to the dialog; cancel does nothing.
                        return
                    }
                    // A null room from switchScanRoom stops the flow without a message.
                    val roomS = model.switchScanRoom(
                        bean,
                        expectedAccount,
                        host,
                        sourceRoomId,
                        sourceVersion
                    ) ?: return
                    model.invokeScanAppCode(
                        fragment,
                        host,
                        link,
                        roomS,
                        sourceRoomId,
                        expectedAccount
                    )
                }

                "4" -> {
                    val attr = bean.linkAttr
                    if (attr != null && "1" == attr.isDifferentZb) {
                       MessageDialog.showStyledMessage(
                           host,
                            "识别到 " + attr.zbName + " 直播间代理码",
                            "您扫描的二维码属于 " + attr.zbName + " 直播间，继续操作将为您绑定该代理并切换至该直播间。",
                            "绑定并跳转",
                            "取消",
                            R.color.checkout_confirm_bg_color,
                            R.color.checkout_cancel_bg_color,
                            onConfirm = {
                                host.lifecycleScope.launch {
                                    // The job of the newly launched coroutine is passed as the
                                    // session.
                                    model.openLinkAfterScan(
                                        bean = bean,
                                        expectedAccount = expectedAccount,
                                        host = host,
                                        sourceRoomId = sourceRoomId,
                                        sourceVersion = sourceVersion,
                                        link = link,
                                        session = coroutineContext.job
                                    )
                                }
                            },
                            onCancel = {
                            }
                        )
                        return
                    }
                    if (!model.saveZbId(bean, expectedAccount, host, sourceRoomId, sourceVersion)) {
                        return
                    }
                    // Unlike type 2, no uid is appended to the link.
                    IntentUtils.startAgentActivity(host, link, VzanSPUtils.getEncryId())
                }

                "5" -> {
                    if (!model.saveZbId(bean, expectedAccount, host, sourceRoomId, sourceVersion)) {
                        return
                    }
                    IntentUtils.startH5TopicLiveActivity(
                        host,
                        link,
                        LiveRoomsSwitchUtils.isNativeHome()
                    )
                }

                "6" -> {
                    if (!model.saveZbId(bean, expectedAccount, host, sourceRoomId, sourceVersion)) {
                        return
                    }
                    // Type 6 passes the agent encrypted id instead of the user one.
                    IntentUtils.startAgentActivity(host, link, VzanSPUtils.getAgentEncryId())
                }

                else -> {
                    if (!model.saveZbId(bean, expectedAccount, host, sourceRoomId, sourceVersion)) {
                        return
                    }
                    // Unknown types use the two-argument overload without the native-home flag.
                    IntentUtils.startH5TopicLiveActivity(host,link)
                }
            }
        } catch (_: CancellationException) {
        } catch (_: Exception) {
            // Cancellation is caught above and shows nothing. Other errors show the network toast
            // only while the coroutine, account, activity and room still match the captured state.
            if (!scope.isActive ||
                expectedAccount != model.getUserTriple() ||
                host.isFinishing ||
                host.isDestroyed ||
                sourceRoomId != LiveRoomsSwitchUtils.getZBId()
            ) {
                return
            }
            ToastUtil.m("网络异常，请稍后重试")
        } finally {
            // This runs on success, early return, cancellation and error alike, so the loading
            // indicator never stays up.
            model.dismissLoading()
        }
    }
}
