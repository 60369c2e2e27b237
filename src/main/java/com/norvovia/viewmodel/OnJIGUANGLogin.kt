/*
 * Exchanges a one-click login token for a CookieBean, stores the bean and its authorization token,
 * then publishes the bean on cookieFlow.
 */
package com.norvovia.viewmodel

import android.text.TextUtils
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.utils.JiGuangLoginUtils

suspend fun LoginViewModel.jiguangLoginRequest(token: String) {
    val response = AppManager.normalUserOneClickLoginByPhone(token)
    val bean = response.dataBean as CookieBean?
    if (bean == null) {
        ToastUtil.m("error：${response.msg}")
        hideLoading()
        JiGuangLoginUtils.hideLoadingView()
        return
    }
    VzanSPUtils.saveWZANLoginSuccess(bean)
    if (!TextUtils.isEmpty(bean.authorization)){
        VzanSPUtils.saveToken(bean.authorization!!)
    }

    hideLoading()
    cookieFlow.emit(bean)
}
