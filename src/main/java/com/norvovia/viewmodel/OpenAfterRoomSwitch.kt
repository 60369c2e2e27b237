/*
 * Runs a callback in the host activity only while a room switch is still current. With switchOnly,
 * the callback runs once the activity is resumed, and the function stops there if room info
 * already exists. Otherwise it calls doSwitch and runs the callback after resume only if the owner
 * triple, version and room info still match this call.
 */
package com.norvovia.viewmodel

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.withResumed
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.openAfterRoomSwitch(
    switchOnly: Boolean,
    host: FragmentActivity,
    zbId: String?,
    expectedOwner: Triple<String, String, Boolean>,
    model: HomeViewModel,
    action: () -> Unit
) {
    try {
        if (switchOnly) {
            host.withResumed {
                if (expectedOwner == model.lastTriple && !host.isFinishing) {
                    action()
                }
            }
            if (LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value != null) {
                return
            }
        }

        // A null or blank zbId falls back to getZBId(), and a blank value from that falls back to
        // "0".
        val targetZbId = zbId.takeUnless { it.isNullOrBlank() } ?: LiveRoomsSwitchUtils.getZBId().ifBlank { "0" }

        val version = LiveRoomsSwitchUtils.requestVersion
        val liveRoomInfo = LiveRoomsSwitchUtils.doSwitch(targetZbId, launchVersion = version)
        if (!isActive) {
            return
        }
        // In switchOnly mode the callback already ran above, so the switch only refreshes shared
        // state here.
        if (liveRoomInfo == null || expectedOwner != model.lastTriple || switchOnly) {
            return
        }

        host.withResumed {
            // The callback is skipped unless requestVersion is exactly one above the value read
            // before doSwitch and the flow still holds this call's result. For example, a captured
            // version of 4 requires 5.
            if (!host.isFinishing && expectedOwner == model.lastTriple && LiveRoomsSwitchUtils.requestVersion == version + 1 && liveRoomInfo == LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value) {
                action()
            }
        }
    } catch (e: CancellationException) {
        // 协程取消时直接结束，不记录日志。
    } catch (e: Exception) {
        LogUtils.i("HomeViewModel", "切换直播间失败: ${e.javaClass.simpleName}")
    }
}
