/*
 * Binds a target room through the scanned path, guarding against stale work. The account triple
 * and current room id are checked before the request, after it and on failure. The session job is
 * checked once the call returns. Loading is dismissed in finally on every exit, including the
 * early returns.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.api.AppManager
import com.norvovia.flutter.bridge.FlutterBridgeRegistry
import com.norvovia.utils.LiveRoomsSwitchUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

internal suspend fun BaseWebViewViewModel.scanAppCodeBind(
    expectedAccount: Triple<String?, String?, Boolean?>,
    sourceRoomId: String,
    path: String,
    targetRoom: String,
    session: Job
) {
    try {
        // 账户或当前房间已变化时不再绑定
        if (expectedAccount != getUserTriple() || sourceRoomId != LiveRoomsSwitchUtils.getZBId()) {
            return
        }
        val map = hashMapOf<String, String>()
        map["path"] = path
        map["zbId"] = targetRoom
        val response :BaseResponse<MsgSettingBean> = AppManager.scanAppCode(map)
        // A cancelled session gets no feedback, whether the request succeeded or not.
        if (!session.isActive) return
        // Checked again because the account or room may have changed while the request was in
        // flight.
        if (expectedAccount != getUserTriple() || sourceRoomId != LiveRoomsSwitchUtils.getZBId()) {
            return
        }
        if(response.isSuccess){
            ToastUtil.j("绑定成功")
            // Flutter listeners are notified before bindFlow emits true.
            FlutterBridgeRegistry.notifyAgentBoundToAll()
            bindFlow.emit(true)
        }else{
            ToastUtil.j(response.msg)
        }
    } catch (e: CancellationException) {
        // 协程取消时不提示
    } catch (e: Exception) {
        // Failures from a stale session, or after an account or room change, are dropped without a
        // toast.
        if (!session.isActive) {
            return
        }
        if (expectedAccount != getUserTriple() || sourceRoomId != LiveRoomsSwitchUtils.getZBId()) {
            return
        }
        ToastUtil.m("网络异常，请稍后重试")
    }finally {
        dismissLoading()
    }
}
