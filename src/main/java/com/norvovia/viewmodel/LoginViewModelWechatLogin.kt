/*
 * Calls AppManager.wechatLogin, hides loading, then branches on isok and dataObj. Non-cancellation
 * exceptions take a separate path: it checks the caller's scope, hides loading and builds a
 * message from the exception and from whether the request returned.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.api.AppManager
import com.norvovia.bean.LoginInfoEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * 微信登录：用授权 code 请求登录。
 * 新用户把登录信息推送给登录页，老用户直接保存登录信息；
 * 失败时提示并推送错误文案。
 *
 * 取消异常继续向上抛出，不转换成提示或页面错误态。
 */
internal suspend fun LoginViewModel.wechatLoginBody(
    incomingScope: CoroutineScope,
    code: String
) {
    // Set only after wechatLogin returns, so it stays false if that call throws and is true for
    // failures in later steps such as saveLoginInfo.
    var requestStarted = false
    try {
        val resultLogin = AppManager.wechatLogin(code)
        requestStarted = true
        val loginInfo: LoginInfoEntity? = resultLogin.dataObj
        dismissLoading()

        if (resultLogin.isok == true && loginInfo != null) {
            if (loginInfo.newUser == true) {
                loginInfoFlow.emit(loginInfo)
            } else {
                saveLoginInfo(loginInfo)
            }
        } else {
            // A non-blank server msg comes first; otherwise isok true means dataObj was null.
            // Example: isok true, msg empty and dataObj null give the empty-user-info text.
            val fallbackMsg = resultLogin.msg?.takeIf { it.isNotBlank() }
                ?: if (resultLogin.isok == true) {
                    "微信登录失败：用户信息为空，请重新授权"
                } else {
                    "微信登录失败，请重新授权后重试"
                }
            ToastUtil.showToast(fallbackMsg)
            toastFlow.emit(fallbackMsg)
        }
    } catch (cancellationException: CancellationException) {
        throw cancellationException
    } catch (exception: Exception) {
        // Throws if incomingScope was cancelled, so a cancelled caller gets no toast or message.
        incomingScope.ensureActive()
        dismissLoading()
        val errorMsg = buildLoginErrorMessage(exception, requestStarted)
        LogUtils.i(logTag, "微信登录请求失败：$errorMsg")
        ToastUtil.toast(errorMsg)
        toastFlow.emit(errorMsg)
    }
}
