/*
 * Submits an invite code and reports the result on loginSuccessFlow, storing the invite relation
 * locally only on success.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.bean.JoinJdtBean

suspend fun LoginViewModel.joinJdtRequest(inviteCode: String) {
    val it = AppManager.joinJdt(code = inviteCode)
    hideLoading()
    if (it.isok == true) {
        // Both isok and the bean's success flag must be true; otherwise false is emitted and any
        // msg is toasted.
        if ((it.dataObj as JoinJdtBean?)?.success == true) {
            VzanSPUtils.setHasInviteRelation(true)
            loginSuccessFlow.emit(true)
        } else {
            loginSuccessFlow.emit(false)
            it.msg?.let { msg -> ToastUtil.m(msg) }
        }
    } else {
        loginSuccessFlow.emit(false)
        it.msg?.let { msg -> ToastUtil.m(msg) }
    }
}
