/*
 * Requests an account verification code for the phone with a fixed app value. It hides loading
 * once the call returns, then toasts and emits the send result on isLoggedInFlow.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.api.AppManager

/**
 * 发送账号验证码，并把发送是否成功推送给登录页。
 */
internal suspend fun LoginViewModel.sendAccountVerifiyCodeV3Body(phone: String) {
    val map = HashMap<String, String>()
    map["phone"] = phone
    map["app"] = "vzanlive"
    val response = AppManager.sendAccountVerifiyCodeV3(map)
    dismissLoading()

    // A null isok counts as failure, so true is emitted only when the server explicitly reports
    // success.
    if (response.isok == true) {
        ToastUtil.showToast("验证码发送成功")
        isLoggedInFlow.emit(true)
    } else {
        ToastUtil.showToast(response.msg ?: "验证码发送失败-msg null")
        isLoggedInFlow.emit(false)
    }
}
