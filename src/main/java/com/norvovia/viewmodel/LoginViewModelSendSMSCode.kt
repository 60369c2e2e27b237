/*
 * Requests an SMS code for the phone, with the app's package name sent as appid. It hides loading,
 * then reports the send result through a toast and loadingFlow.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.api.AppManager

/**
 * 发送短信验证码，并把发送是否成功推送给登录页。
 */
internal suspend fun LoginViewModel.sendSMSCodeBody(phone: String) {
    val map = HashMap<String, String>()
    map["phone"] = phone
    map["appid"] = AppContextHolder2.getContext().packageName
    val response = AppManager.sendSMSCodeV2(map)
    dismissLoading()

    // 失败时只有服务端返回了文案才提示
    if (response.isok == true) {
        ToastUtil.showToast("验证码发送成功")
        // Here loadingFlow carries the send outcome, not a loading state. It gets true only when
        // isok is exactly true, and false otherwise, even when no toast is shown.
        loadingFlow.emit(true)
    } else {
        response.msg?.let { ToastUtil.showToast(it) }
        loadingFlow.emit(false)
    }
}
