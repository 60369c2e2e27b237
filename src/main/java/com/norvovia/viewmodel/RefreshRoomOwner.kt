/*
 * Starts a room switch to target only for its side effects and discards the result. Cancellation
 * ends quietly, and other exceptions are logged rather than rethrown.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import java.util.concurrent.CancellationException

internal suspend fun refreshRoomOwner(target: String) {
    try {
        // Failures are logged by exception class name only.
        LiveRoomsSwitchUtils.doSwitch(target)
    } catch (e: CancellationException) {
        // 协程取消时直接结束，不记录日志。
    } catch (e: Exception) {
        LogUtils.i("HomeViewModel", "刷新直播间失败: ${e.javaClass.simpleName}")
    }
}
