/*
 * Logs in by phone and code, sending the app package name as appid, and reports the result as an
 * integer on loginEventFlow: 0 for failure, 1 for success, and 2 when the account allows multiple
 * accounts.
 */
package com.norvovia.viewmodel

import android.text.TextUtils
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.SPUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager

suspend fun LoginViewModel.phoneLoginV2Request(phone: String, code: String) {
    val param = HashMap<String, String>()
    param["phone"] = phone
    param["code"] = code
    param["appid"] = AppContextHolder2.getContext().packageName
    val response = AppManager.normalUserLoginByPhoneV2(param)
    hideLoading()
    if (response.isok == true) {
        val cookie = response.dataObj as CookieBean?
        if (cookie == null) {
            ToastUtil.m("登录失败" + response.msg)
            loginEventFlow.emit(0)
            return
        }
        // A failure while saving the cookie or token is caught, toasted and reported as 0 instead
        // of escaping the coroutine.
        try {
            VzanSPUtils.saveWZANLoginSuccess(cookie)
            if (!TextUtils.isEmpty(cookie.authorization)) {
                VzanSPUtils.saveToken(cookie.authorization!!)
            }
            // Only in the multi-account case is encryId stored under vz_encryid before 2 is
            // emitted.
            if (cookie.allowMultiAccount == true) {
                SPUtils.putString("vz_encryid", cookie.encryId)
                loginEventFlow.emit(2)
            } else {
                loginEventFlow.emit(1)
            }
        } catch (e: Exception) {
            ToastUtil.m("登录失败e：$e")
            loginEventFlow.emit(0)
        }
    } else {
        response.msg?.let {
            ToastUtil.m(it)
        }
        loginEventFlow.emit(0)
    }
}
