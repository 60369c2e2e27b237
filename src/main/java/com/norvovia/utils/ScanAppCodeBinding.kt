/*
 * Posts path and zbId to AppManager.scanAppCode and emits true on
 * IntentUtils.mIntentScanAppCodeFlow, but only if the coroutine is active and the account and room
 * are unchanged before the request and after it returns.
 */
package com.norvovia.utils

import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.api.AppManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive

/**
 * 调用扫码绑定接口。
 * 仅协程存活且账号、房间都未变化时才发出扫码事件；失败时只记录异常类型。
 */
internal suspend fun CoroutineScope.bindScanAppCode(
    expectedAccount: Triple<String, String, Boolean>,
    zbId: String,
    path: String
) {
    try {
        if (!isActive ||
            expectedAccount != IntentUtils.scanAccount() ||
            zbId != LiveRoomsSwitchUtils.getZBId()
        ) return
        val params = HashMap<String, String?>()
        params["path"] = path
        params["zbId"] = zbId
        val result = AppManager.scanAppCode(params)
        // The request can take a while, so state is checked again before emitting.
        if (!isActive) return
        if (expectedAccount != IntentUtils.scanAccount() ||
            zbId != LiveRoomsSwitchUtils.getZBId()
        ) return
        if (result.isSuccess) {
            IntentUtils.mIntentScanAppCodeFlow.emit(true)
        } else {
            IntentUtils.mIntentScanAppCodeFlow.emit(true)
        }
    } catch (_: CancellationException) {
        // 协程取消时静默退出。
    } catch (e: Exception) {
        // Only the exception class name is logged; the toast appears only if the account and room
        // are still the same.
        LogUtils.i(IntentUtils.TAG, "扫码绑定失败: ${e.javaClass.simpleName}")
        if (!isActive ||
            expectedAccount != IntentUtils.scanAccount() ||
            zbId != LiveRoomsSwitchUtils.getZBId()
        ) return
        ToastUtil.show("网络异常，请稍后重试")
    }
}
