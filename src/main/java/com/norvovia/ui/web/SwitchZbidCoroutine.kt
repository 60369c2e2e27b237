/*
 * Switches to the live room with the given id and shows a failure toast when the switch returns
 * null or throws, unless the scope is no longer active.
 */
package com.norvovia.ui.web

import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.utils.LiveRoomsSwitchUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class SwitchZbidCoroutine(private val id: String) {

    suspend fun start(scope: CoroutineScope) {
        try {
            val result = LiveRoomsSwitchUtils.doSwitch(id)
            // A result that arrives after the scope is cancelled is dropped without a toast.
            if (!scope.isActive) return
            if (result == null) {
                ToastUtil.m("切换直播间失败，请稍后重试")
            }
        } catch (_: CancellationException) {
            // 协程被取消，不做处理
        } catch (_: Exception) {
            if (scope.isActive) {
                ToastUtil.m("切换直播间失败，请稍后重试")
            }
        }
    }
}
