/*
 * Parses the page's JSON, checks the mini program fields, saves the order id to WebViewConfig and
 * launches the mini program through the interface's WeChat request dispatch. Any rejected input
 * shows a toast and returns without launching. Other exceptions are logged on the payment step and
 * rethrown.
 */
package com.norvovia.ui.web

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.logging.AppPaymentLog
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.utils.WebViewConfig
import org.json.JSONObject

/**
 * Opens a WeChat mini program for payment from the page's JSON parameters.
 * Failed steps and exceptions are recorded on [payment].
 */
suspend fun jumpToMiniProgramPay(
    payment: AppPaymentLog.PaymentStepLog,
    params: String?,
    iface: NewAndroidInterface
) {
    val jsonObject: JSONObject = try {
        // A null params becomes an empty string, which JSONObject rejects, so it takes the
        // invalid_json path.
        JSONObject(params ?: "")
    } catch (e: Exception) {
        // The inner try only catches failures of the logging or toast itself, since the normal
        // path returns.
        try {
            payment.logStage("launch", "failed", "invalid_json")
            ToastUtil.showToast("无法打开微信小程序：支付信息格式错误，请刷新页面后重试")
            return
        } catch (e2: Exception) {
            if (e2 is kotlinx.coroutines.CancellationException) {
                payment.logStage("exception", "interrupted", "operation_cancelled", mapOf("exceptionClass" to e2.javaClass.name))
            } else {
                payment.logStage("exception", "failed", "exception", mapOf("exceptionClass" to e2.javaClass.name))
            }
            throw e2
        }
    }
    try {
        val username = jsonObject.optString("username")
        val path = jsonObject.optString("path")
        // A missing field defaults to 0, and other bad values are caught by the range check below.
        val miniprogramType = jsonObject.optInt("miniprogramType", 0)
        // Valid mini program types are 0, 1 and 2
        if (username.isBlank() || username == "null" || miniprogramType < 0 || miniprogramType >= 3) {
            payment.logStage("launch", "failed", "invalid_parameters")
            ToastUtil.showToast("无法打开微信小程序：小程序信息不完整或版本类型错误，请刷新页面后重试")
            return
        }
        // This is written before dispatch and even when missing, as optString gives an empty
        // string then.
        WebViewConfig.orderId = jsonObject.optString("orderId")
        val req = WXLaunchMiniProgram.Req().apply {
            userName = username
            this.path = path
            this.miniprogramType = miniprogramType
            extData = ""
        }
        // The result is only used by the debug upload below.
        val ret = iface.dispatchWxRequest(req, "打开微信小程序", 620757000, payment)
        if (VzanSPUtils.isDebugWebRecent) {
            // Upload errors are swallowed so debug logging cannot abort the launch path.
            try {
                LogUploadInfoUtils.uploadInfo(7111, "0", 0,
                    "&event=jumpToMiniProgramPay&path=$path&miniprogramType=$miniprogramType&orderId=${WebViewConfig.orderId}&username=$username&appId=YOUR_WECHAT_APP_ID&ret=$ret")
            } catch (_: Exception) {}
        }
    } catch (e: Exception) {
        // Cancellation is logged as interrupted, not failed, and is rethrown like all other
        // exceptions so coroutine cancellation still propagates.
        if (e is kotlinx.coroutines.CancellationException) {
            payment.logStage("exception", "interrupted", "operation_cancelled", mapOf("exceptionClass" to e.javaClass.name))
        } else {
            payment.logStage("exception", "failed", "exception", mapOf("exceptionClass" to e.javaClass.name))
        }
        throw e
    }
}
