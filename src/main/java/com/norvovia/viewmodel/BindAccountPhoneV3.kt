/*
 * Binds a phone to the pending login through AppManager, then saves the view model's held
 * loginInfo only after the server reports success.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.api.AppManager

suspend fun LoginViewModel.bindAccountPhoneV3(phone: String, code: String, authorization: String) {
    val response = AppManager.bindAccountPhoneV3(
        phone = phone,
        code = code,
        authorization = authorization
    )
    hideLoading()
    // A null isok or dataObj counts as failure, and a blank msg falls back to the fixed toast
    // text.
    if (response.isok != true || response.dataObj != true) {
        ToastUtil.m(response.msg?.takeIf { it.isNotBlank() } ?: "手机号绑定失败")
        return
    }

    val loginInfo = this.loginInfo
    if (loginInfo == null) {
        ToastUtil.m("微信用户信息已失效，请重新登录")
        return
    }

    saveLoginInfo(loginInfo)
}
