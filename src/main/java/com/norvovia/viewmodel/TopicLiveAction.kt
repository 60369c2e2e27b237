/*
 * Opens a room's topic live page as a callable action, but only while the request that created it
 * is still current, then clears a stored login path that matches the url.
 */
package com.norvovia.viewmodel

import androidx.fragment.app.FragmentActivity
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.TeenModeManager

internal class TopicLiveAction(
    private val host: FragmentActivity,
    private val expectedOwner: Triple<*, *, *>,
    private val model: HomeViewModel,
    private val sourceVersion: Long,
    private val info: MainLiveRoomInfo,
    private val liveUrl: String,
    private val url: String
) : () -> Unit {
    override fun invoke() {
        // A finishing host or a changed owner triple cancels the action.
        if (host.isFinishing || expectedOwner != model.lastTriple) {
            return
        }
        // Skip if another room request started meanwhile or the room info changed
        if (LiveRoomsSwitchUtils.requestVersion != sourceVersion + 1 ||
            info != LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
        ) {
            return
        }

        if (TeenModeManager.isTopicShow) {
            ToastUtil.m("当前处于青少年模式下，请勿查看敏感内容")
        } else {
            IntentUtils.startH5TopicLiveActivity(host, liveUrl)
        }

        // Cleared even when teen mode blocked the page.
        if (VzanSPUtils.getTopicLoginPath() == url) {
            VzanSPUtils.setTopicLoginPath("")
            VzanSPUtils.setTopicLoginPathZbid("")
        }
    }
}
