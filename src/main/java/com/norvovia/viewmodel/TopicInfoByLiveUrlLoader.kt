/*
 * Fetches topic information for a live URL and drops the response if the coroutine, the owner
 * triple, the current room id or the request version changed in the meantime. For type 2 it
 * switches rooms, then opens the topic live page once the activity is resumed. The owner check
 * reads HomeViewModel's lastTriple, and the room and version checks read LiveRoomsSwitchUtils, so
 * all of them must still match the values the caller captured. Loading is dismissed whatever the
 * outcome.
 */
package com.norvovia.viewmodel

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.withResumed
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.TeenModeManager
import kotlinx.coroutines.isActive
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * 根据专题直链URL异步加载并跳转进直播间。
 */
internal suspend fun HomeViewModel.loadTopicInfoByLiveUrl(
    url: String,
    expectedOwner: Triple<String, String, Boolean>,
    sourceRoomId: String,
    sourceVersion: Long,
    type: Int,
    fallbackZbId: String?,
    launchActivity: FragmentActivity
) {
    try {
        val params = HashMap<String, String>().apply { put("url", url) }
        // 审核版本下以演示直播间替换请求参数
        if (VzanSPUtils.isAuditVersion && url.contains("999003")) {
            params["url"] =
                "2033409753 CDOpy>lECkyG<5K8Gw3q 【星河好物助力乡村振兴】开播了！复制文案到【星河好物】app打开观看"
            params["isDemo"] = "1"
        }
        val response = AppManager.getTopicInfoByLiveUrl(params)
        // A stale response is dropped silently, with no toast.
        if (!coroutineContext.isActive ||
            expectedOwner != lastTriple ||
            sourceRoomId != LiveRoomsSwitchUtils.getZBId() ||
            sourceVersion != LiveRoomsSwitchUtils.requestVersion
        ) return

        if (!response.isSuccess) {
            ToastUtil.show(response.msg ?: "接口异常")
            return
        }

        val topicBean = response.dataObj ?: run {
            ToastUtil.show("接口异常")
            return
        }
        // Only type 2 uses the result; any other type ends here.
        when (type) {
            2 -> {
                val liveUrl = topicBean.liveUrl ?: return
                // Blank ids count as missing. For example, an empty topic zbId with a fallback of
                // "123" gives "123", and "0" is used when all three are blank.
                val zbId = topicBean.zbId?.takeIf { it.isNotBlank() }
                    ?: fallbackZbId?.takeIf { it.isNotBlank() }
                    ?: LiveRoomsSwitchUtils.getZBId().takeIf { it.isNotBlank() }
                    ?: "0"
                val switchedRoom = LiveRoomsSwitchUtils.doSwitch(zbId, launchVersion = sourceVersion)
                if (!coroutineContext.isActive) return
                if (switchedRoom == null || expectedOwner != lastTriple) return

                launchActivity.lifecycle.withResumed {
                    // These checks run again after waiting for resume. The version must be exactly
                    // one past sourceVersion (7 becomes 8), and the room flow must still hold the
                    // switched room.
                    if (!launchActivity.isFinishing &&
                        expectedOwner == lastTriple &&
                        LiveRoomsSwitchUtils.requestVersion == sourceVersion + 1L &&
                        switchedRoom == LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
                    ) {
                        if (TeenModeManager.isTopicShow) {
                            ToastUtil.show("当前处于青少年模式下，请勿查看敏感内容")
                        } else {
                            IntentUtils.startH5TopicLiveActivity(launchActivity, liveUrl)
                        }
                        // The saved topic login path and its zbid are cleared only when the path
                        // equals this URL.
                        if (VzanSPUtils.getTopicLoginPath() == url) {
                            VzanSPUtils.setTopicLoginPath("")
                            VzanSPUtils.setTopicLoginPathZbid("")
                        }
                    }
                }
            }
        }
    } catch (error: CancellationException) {
        // 协程取消时静默结束
    } catch (e: Exception) {
        // The failure toast shows only if this request still belongs to the current owner, room
        // and version.
        if (expectedOwner == lastTriple && sourceRoomId == LiveRoomsSwitchUtils.getZBId() &&
            sourceVersion == LiveRoomsSwitchUtils.requestVersion
        ) {
            ToastUtil.show("打开直播间失败，请稍后重试")
        }
    } finally {
        // This runs on every path, including early returns and cancellation.
        dismissLoading()
    }
}
