/*
 * Wraps an action as a no-argument callback that runs it only while the host is not finishing and
 * the captured owner, request version and room info still match live HomeViewModel and
 * LiveRoomsSwitchUtils state.
 */
package com.norvovia.viewmodel

import androidx.fragment.app.FragmentActivity
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.utils.LiveRoomsSwitchUtils
import kotlin.Triple

internal class OpenAfterRoomSwitchResumed2(
    private val host: FragmentActivity,
    private val expectedOwner: Triple<*, *, *>,
    private val viewModel: HomeViewModel,
    private val sourceVersion: Long,
    private val info: MainLiveRoomInfo,
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // 宿主未结束、房间归属、请求版本和房间信息均未变时才执行动作。
        if (
            !host.isFinishing &&
            expectedOwner == viewModel.lastTriple &&
            LiveRoomsSwitchUtils.requestVersion == sourceVersion + 1L &&
            info == LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
        ) {
            action()
        }
    }
}
