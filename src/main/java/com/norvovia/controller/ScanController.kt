/*
 * Turns a scanned string into an action on the current live room: handleScan asks the server to
 * match the link, toScanResult maps the reply's link type onto a ScanResult, and dispatch carries
 * it out. The action can bind an agent, switch rooms, open an agent or H5 page, or first ask the
 * user in a dialog. The room ID and request version from LiveRoomsSwitchUtils are captured before
 * the first suspension and passed down every step, along with an account triple from
 * getAccountInfo. After each await, the work is dropped silently if the coroutine was cancelled,
 * the account or room changed, or the activity is finishing or destroyed.
 */
package com.norvovia.controller

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.BusRegistry
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.api.AppManager
import com.norvovia.bean.AppMatchLinkBean
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.dialog.MessageDialog
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.ShareTokenLinkUtils
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 扫码请求处理控制层
 */
object ScanController {

    /**
     * Resolves the target room through switchRoom, then sends the link, that room ID and the
     * optional region to scanAppCode. On success it shows a toast and posts a bus event, and only
     * then invokes the callback. The room is checked against the current one after the network
     * call, so a room switch made while the request was in flight suppresses the toast, the event
     * and the callback.
     */
    private suspend fun bindAgent(
        link: String,
        zbId: String?,
        paramGroup: String?,
        paramValue: String?,
        callback: ScanCallback?,
        region: String? = null,
        activity: Activity? = null,
        sourceRoomId: String,
        sourceVersion: Long
    ) {
        // Snapshot taken before any suspension; comparing it after each await detects a login or
        // account change that happened in between.
        val originalAccount = getAccountInfo()
        // Null means the switch was stale, failed or landed on another room, so binding stops
        // without any toast.
        val targetRoomId = switchRoom(zbId, paramGroup, paramValue, sourceRoomId, sourceVersion) ?: return
        if (!coroutineContext.isActive) return
        if (originalAccount != getAccountInfo()) return
        if (activity != null && activity.isFinishing) return
        if (activity != null && activity.isDestroyed) return
        // When no target can be derived, switchRoom returns the current room ID unchanged, and
        // that ID may be blank.
        if (targetRoomId.isBlank()) {
            ToastUtil.showError("直播间ID为空，无法绑定")
            return
        }
        // zbId here is the resolved room, not the raw scanned zbId; region is only added when it
        // is non-null.
        val params = HashMap<String, String>().apply {
            put("path", link)
            put("zbId", targetRoomId)
            region?.let { put("region", it) }
        }
        try {
            val result = AppManager.scanAppCode(params)
            if (!coroutineContext.isActive) return
            if (originalAccount != getAccountInfo()) return
            if (activity != null && activity.isFinishing) return
            if (activity != null && activity.isDestroyed) return
            // The room check is added after the request because the user may have switched rooms
            // while it was pending.
            if (targetRoomId != LiveRoomsSwitchUtils.getZBId()) return
            if (result.isSuccess) {
                ToastUtil.show("绑定成功")
                // 广播绑定成功事件
                BusRegistry.post(MessageEvent(655378, 0))
                if (!coroutineContext.isActive) return
                if (originalAccount != getAccountInfo()) return
                if (activity != null && activity.isFinishing) return
                if (activity != null && activity.isDestroyed) return
                if (targetRoomId != LiveRoomsSwitchUtils.getZBId()) return
                callback?.onSuccess()
            } else {
                ToastUtil.showError(result.msg ?: "绑定失败")
            }
        } catch (e: CancellationException) {
            return
        } catch (e: Exception) {
            // Errors from an outdated context are dropped; only a still-current context gets the
            // network error toast.
            if (!coroutineContext.isActive) return
            if (originalAccount != getAccountInfo()) return
            if (activity != null && activity.isFinishing) return
            if (activity != null && activity.isDestroyed) return
            if (targetRoomId != LiveRoomsSwitchUtils.getZBId()) return
            e.printStackTrace()
            ToastUtil.showError("网络异常，请稍后重试")
        }
    }

    /**
     * Returns the room ID to act on, or null when the request is stale or the switch did not land.
     * An explicit zbId wins unless it is blank or "0". Otherwise paramValue is used, but only when
     * paramGroup is "zbid" and the value is non-blank and not "0". Example: zbId "0", paramGroup
     * "zbid", paramValue "123" switches to "123". zbId "88" switches to "88" whatever the params
     * say.
     */
    private suspend fun switchRoom(
        zbId: String?,
        paramGroup: String?,
        paramValue: String?,
        sourceRoomId: String,
        sourceVersion: Long
    ): String? {
        if (!coroutineContext.isActive) return null
        // A changed room or request version means another switch started after the scan, so this
        // one is abandoned.
        if (sourceRoomId != LiveRoomsSwitchUtils.getZBId()) return null
        if (sourceVersion != LiveRoomsSwitchUtils.requestVersion) return null
        val originalAccount = getAccountInfo()
        val explicitZbId = zbId?.takeUnless { it.isBlank() || it == "0" }
        val targetId = explicitZbId ?: if (paramValue?.isNotBlank() == true && paramGroup == "zbid" && paramValue != "0") {
            paramValue
        } else {
            null
        }
        // With no target there is nothing to switch; the current room is returned and the caller
        // acts on it.
        if (targetId == null) return LiveRoomsSwitchUtils.getZBId()
        val info: MainLiveRoomInfo? = LiveRoomsSwitchUtils.doSwitch(targetId, launchVersion = sourceVersion)
        if (!coroutineContext.isActive) return null
        if (originalAccount != getAccountInfo()) return null
        // A null info or missing mShopSwitch id counts as a failed switch.
        val id = info?.mShopSwitch?.id ?: return null
        // The switched ID must also be the current room afterwards. Example: target "123" but
        // current room "456" after the call gives null.
        return if (id == LiveRoomsSwitchUtils.getZBId()) id else null
    }

    /**
     * Checks the captured context again, then routes by result type. OpenAgent and OpenH5 first
     * switch to the bean's room and only open a screen when an activity was given. Error only
     * shows a toast.
     */
    private suspend fun dispatch(
        scanResult: ScanResult,
        activity: Activity?,
        callback: ScanCallback?,
        region: String?,
        sourceRoomId: String,
        sourceVersion: Long
    ) {
        if (!coroutineContext.isActive) return
        if (activity != null && activity.isFinishing) return
        if (activity != null && activity.isDestroyed) return
        if (sourceRoomId != LiveRoomsSwitchUtils.getZBId()) return
        if (sourceVersion != LiveRoomsSwitchUtils.requestVersion) return
        when (scanResult) {
            is ScanResult.BindAgent -> bindAgent(scanResult.link, scanResult.zbId, scanResult.paramGroup, scanResult.paramValue, callback, region, activity, sourceRoomId, sourceVersion)
            is ScanResult.OpenAgent -> {
                // The page opens only after the switch succeeded; false means the request went
                // stale or the switch failed.
                if (!saveZbId(scanResult.bean, sourceRoomId, sourceVersion)) return
                if (!coroutineContext.isActive) return
                if (activity != null && activity.isFinishing) return
                if (activity != null && activity.isDestroyed) return
                activity?.let {
                    IntentUtils.startAgentActivity(it, scanResult.url, scanResult.encryId)
                }
            }
            is ScanResult.OpenH5 -> {
                if (!saveZbId(scanResult.bean, sourceRoomId, sourceVersion)) return
                if (!coroutineContext.isActive) return
                if (activity != null && activity.isFinishing) return
                if (activity != null && activity.isDestroyed) return
                activity?.let {
                    // isNativeHome is read after the switch, so it reflects the room just entered.
                    IntentUtils.startH5TopicLiveActivity(it, scanResult.url, LiveRoomsSwitchUtils.isNativeHome())
                }
            }
            is ScanResult.ShowDifferentZbDialog -> showDifferentZbDialog(scanResult, activity, callback, region, sourceRoomId, sourceVersion)
            is ScanResult.Error -> ToastUtil.showError(scanResult.message)
        }
    }

    /**
     * Needs a FragmentActivity to show the dialog and to use lifecycleScope; any other activity,
     * or null, returns without showing anything. The confirm action runs in the activity's
     * lifecycleScope, which is cancelled when the activity is destroyed. Every guard is re-run
     * because the user may confirm long after the scan. isBind selects between bindAgent and a
     * room switch followed by opening the agent page.
     */
    private fun showDifferentZbDialog(
        scanResult: ScanResult.ShowDifferentZbDialog,
        activity: Activity?,
        callback: ScanCallback?,
        region: String?,
        sourceRoomId: String,
        sourceVersion: Long
    ) {
        val fragmentActivity = activity as? FragmentActivity ?: return
        // Captured when the dialog is shown, so a login change while it is open makes the confirm
        // do nothing.
        val originalAccount = getAccountInfo()
        MessageDialog.showStyledMessage(
            fragmentActivity,
            "识别到 ${scanResult.zbName} 直播间代理码",
            "您扫描的二维码属于 ${scanResult.zbName} 直播间，继续操作将为您绑定该代理并切换至该直播间。",
            "绑定并跳转",
            "取消",
            R.color.checkout_confirm_bg_color,
            R.color.checkout_cancel_bg_color,
            R.color.white,
            R.color.text_title,
            {
                fragmentActivity.lifecycleScope.launch {
                    try {
                        if (!coroutineContext.isActive) return@launch
                        if (originalAccount != getAccountInfo()) return@launch
                        if (fragmentActivity.isFinishing) return@launch
                        if (fragmentActivity.isDestroyed) return@launch
                        if (sourceRoomId != LiveRoomsSwitchUtils.getZBId()) return@launch
                        if (sourceVersion != LiveRoomsSwitchUtils.requestVersion) return@launch
                        if (scanResult.isBind) {
                            bindAgent(scanResult.link, scanResult.zbId, scanResult.paramGroup, scanResult.paramValue, callback, region, fragmentActivity, sourceRoomId, sourceVersion)
                        } else {
                            val ret = switchRoom(scanResult.zbId, scanResult.paramGroup, scanResult.paramValue, sourceRoomId, sourceVersion)
                            if (ret == null) return@launch
                            if (!coroutineContext.isActive) return@launch
                            if (originalAccount != getAccountInfo()) return@launch
                            if (fragmentActivity.isFinishing) return@launch
                            if (fragmentActivity.isDestroyed) return@launch
                            // The encryId is read at confirm time rather than taken from the scan
                            // result.
                            IntentUtils.startAgentActivity(fragmentActivity, scanResult.link, VzanSPUtils.getEncryId())
                        }
                    } catch (e: CancellationException) {
                        return@launch
                    } catch (e: Exception) {
                        if (!coroutineContext.isActive) return@launch
                        if (originalAccount != getAccountInfo()) return@launch
                        if (fragmentActivity.isFinishing) return@launch
                        if (fragmentActivity.isDestroyed) return@launch
                        ToastUtil.showError("扫码处理失败，请稍后重试")
                    }
                }
            }
        )
    }

    /**
     * Public wrapper that reports whether switchRoom produced a room. The defaults read the live
     * room and version at call time, so callers without a captured context pass the entry checks
     * unless state changes first.
     */
    suspend fun saveZbId(
        appMatchLinkBean: AppMatchLinkBean,
        sourceRoomId: String = LiveRoomsSwitchUtils.getZBId(),
        sourceVersion: Long = LiveRoomsSwitchUtils.requestVersion
    ): Boolean = switchRoom(
        appMatchLinkBean.zbId,
        appMatchLinkBean.paramGroup,
        appMatchLinkBean.paramValue,
        sourceRoomId,
        sourceVersion
    ) != null

    /**
     * null, "0", "1", "5" and unknown types open H5. "2" opens the agent page with getEncryId, and
     * "6" with getAgentEncryId. For "3" and "4", the dialog is shown when linkAttr.isDifferentZb
     * is "1". Otherwise "3" binds and "4" opens the agent page. A null link becomes an empty
     * string.
     */
    private fun toScanResult(appMatchLinkBean: AppMatchLinkBean): ScanResult {
        val link = appMatchLinkBean.link ?: ""
        // The Elvis return inside the when subject handles a null linkType before any branch is
        // checked.
        return when (appMatchLinkBean.linkType ?: return ScanResult.OpenH5(link, appMatchLinkBean)) {
            "0", "1", "5" -> ScanResult.OpenH5(link, appMatchLinkBean)
            "2" -> ScanResult.OpenAgent(link, VzanSPUtils.getEncryId(), appMatchLinkBean)
            "3" -> {
                val isDiff = appMatchLinkBean.linkAttr?.isDifferentZb
                if (isDiff == "1") {
                    ScanResult.ShowDifferentZbDialog(
                        appMatchLinkBean.linkAttr?.zbName ?: "",
                        link,
                        true,
                        appMatchLinkBean.zbId,
                        appMatchLinkBean.paramGroup,
                        appMatchLinkBean.paramValue
                    )
                } else {
                    ScanResult.BindAgent(link, appMatchLinkBean.zbId, appMatchLinkBean.paramGroup, appMatchLinkBean.paramValue)
                }
            }
            "4" -> {
                val isDiff = appMatchLinkBean.linkAttr?.isDifferentZb
                if (isDiff == "1") {
                    ScanResult.ShowDifferentZbDialog(
                        appMatchLinkBean.linkAttr?.zbName ?: "",
                        link,
                        false,
                        appMatchLinkBean.zbId,
                        appMatchLinkBean.paramGroup,
                        appMatchLinkBean.paramValue
                    )
                } else {
                    ScanResult.OpenAgent(link, VzanSPUtils.getEncryId(), appMatchLinkBean)
                }
            }
            "6" -> ScanResult.OpenAgent(link, VzanSPUtils.getAgentEncryId(), appMatchLinkBean)
            else -> ScanResult.OpenH5(link, appMatchLinkBean)
        }
    }

    /**
     * Captures account, version and room before the first suspension, then requests and
     * dispatches. Exceptions thrown inside dispatch are also caught here.
     */
    suspend fun handleScan(
        str: String,
        region: String,
        mAnchorId: String,
        activity: Activity?,
        callback: ScanCallback? = null
    ) {
        val originalAccount = getAccountInfo()
        val sourceVersion = LiveRoomsSwitchUtils.requestVersion
        val sourceRoomId = LiveRoomsSwitchUtils.getZBId()
        try {
            if (!coroutineContext.isActive) return
            // Null is returned only on cancellation, so stopping here shows nothing.
            val scanResult = requestScanResult(str, region, mAnchorId) ?: return
            if (!coroutineContext.isActive) return
            if (originalAccount != getAccountInfo()) return
            if (activity != null && activity.isFinishing) return
            if (activity != null && activity.isDestroyed) return
            if (sourceRoomId != LiveRoomsSwitchUtils.getZBId()) return
            if (sourceVersion != LiveRoomsSwitchUtils.requestVersion) return
            dispatch(scanResult, activity, callback, region, sourceRoomId, sourceVersion)
        } catch (e: CancellationException) {
            return
        } catch (e: Exception) {
            if (!coroutineContext.isActive) return
            if (originalAccount != getAccountInfo()) return
            if (activity != null && activity.isFinishing) return
            if (activity != null && activity.isDestroyed) return
            if (sourceRoomId != LiveRoomsSwitchUtils.getZBId()) return
            if (sourceVersion != LiveRoomsSwitchUtils.requestVersion) return
            ToastUtil.showError("扫码处理失败，请稍后重试")
        }
    }

    /**
     * Strings with the test prefix never reach the server; they are rewritten, shown in a toast
     * and opened as H5 with a fresh bean holding only the link. Server failures and exceptions
     * become ScanResult.Error so that dispatch shows the message; null is returned only on
     * cancellation.
     */
    private suspend fun requestScanResult(
        str: String,
        region: String,
        mAnchorId: String
    ): ScanResult? {
        if (str.startsWith("vzantest://")) {
            // replace swaps every occurrence of the prefix, not just the leading one.
            val newStr = str.replace("vzantest://", "https://")
            ToastUtil.show("打开链接：${newStr}")
            return ScanResult.OpenH5(newStr, AppMatchLinkBean().apply {
                link = newStr
            })
        }
        val params = HashMap<String, String>().apply {
            put("zbid", mAnchorId)
            put("link", ShareTokenLinkUtils.format(str))
            put("region", region)
        }
        return try {
            val result = AppManager.onAppMatchLink(params)
            if (!coroutineContext.isActive) return null
            if (result.isSuccess) {
                result.dataBean
                    ?.let { toScanResult(it) }
                    ?: ScanResult.Error("dataObj为null")
            } else {
                ScanResult.Error(result.msg ?: "接口异常")
            }
        } catch (e: CancellationException) {
            null
        } catch (e: Exception) {
            if (!coroutineContext.isActive) return null
            e.printStackTrace()
            ScanResult.Error("网络异常，请稍后重试")
        }
    }

    /**
     * Triple compares structurally, so a change in any one of the three values counts as a
     * different account.
     */
    private fun getAccountInfo(): Triple<String, String, Boolean> = Triple(
        VzanSPUtils.getUserId(),
        VzanSPUtils.getUnionId(),
        VzanSPUtils.isAuditVersion
    )

    /**
     * One subtype per action dispatch can take; the when there covers the sealed subtypes, so a
     * new subtype needs a new branch.
     */
    sealed class ScanResult {
        data class BindAgent(val link: String, val zbId: String?, val paramGroup: String?, val paramValue: String?) : ScanResult()
        data class OpenAgent(val url: String, val encryId: String?, val bean: AppMatchLinkBean) : ScanResult()
        data class OpenH5(val url: String, val bean: AppMatchLinkBean) : ScanResult()
        // isBind carries the link type from toScanResult: true for the bind type, false for the
        // open-agent type.
        data class ShowDifferentZbDialog(
            val zbName: String,
            val link: String,
            val isBind: Boolean,
            val zbId: String?,
            val paramGroup: String?,
            val paramValue: String?
        ) : ScanResult()
        data class Error(val message: String) : ScanResult()
    }

    /**
     * Called only after a successful bind whose account, room and activity are all still current.
     */
    interface ScanCallback {
        fun onSuccess()
    }
}
