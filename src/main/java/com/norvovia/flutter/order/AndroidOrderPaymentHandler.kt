/*
 * Carries out Android payment commands from Flutter, chosen by method name, and reports each
 * outcome as a status map. perform reads the method and payload, then dispatches to WeChat pay, a
 * WeChat mini program, an external-app URL or an in-app page for bank-card URLs. qrCode and
 * unknown methods fail at once. Every path returns a map from handedOff (pending) or failed, each
 * with a code, message and empty payload, so pending means only that the handoff happened.
 * paymentContext separately derives configuration fields from the app id constant.
 */
package com.norvovia.flutter.order

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.norvovia.ui.web.H5TopicLiveActivity

// WeChat Open Platform app id
private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

object AndroidOrderPaymentHandler {

    /**
     * A blank app id yields empty fields and transactionCode 0; otherwise tradeType is the id
     * prefixed with APP2MINI-, and transactionCode is 1.
     */
    fun paymentContext(): Map<String, Any?> {
        val appId = WECHAT_APP_ID
        return if (appId.isBlank()) {
            mapOf(
                "platform" to "android",
                "appId" to "",
                "tradeType" to "",
                "transactionCode" to 0
            )
        } else {
            mapOf(
                "platform" to "android",
                "appId" to appId,
                "tradeType" to "APP2MINI-$appId",
                "transactionCode" to 1
            )
        }
    }

    fun perform(activity: Activity, command: Map<*, *>): Map<String, Any?> {
        val method = string(command, "method")
        // A missing or non-map payload becomes empty, so each handler then fails its own
        // required-field check instead of throwing.
        val payload = command["payload"] as? Map<*, *> ?: emptyMap<String, Any?>()
        return when (method) {
            "weChat" -> openWeChatPay(activity, payload)
            "aliPay" -> openExternalUrl(activity, payload, true)
            "miniProgram" -> openMiniProgram(activity, payload)
            "qrCode" -> failed("qrcode_handled_by_flutter", "二维码支付应由 Flutter 页面处理")
            "external" -> {
                val selectedPaymentMethod = string(payload, "selectedPaymentMethod")
                if (selectedPaymentMethod == "bankCard") {
                    openBankCardPayment(activity, payload)
                } else {
                    openExternalUrl(activity, payload, false)
                }
            }
            "bankCard" -> openBankCardPayment(activity, payload)
            else -> failed("unsupported_payment_method", "暂不支持该支付方式")
        }
    }

    private fun openWeChatPay(activity: Activity, payload: Map<*, *>): Map<String, Any?> {
        // Each field accepts a lowercase or camelCase key, and the first non-empty one wins; only
        // the app id falls back to the constant, and any other missing field fails the whole
        // request.
        val appId = firstString(payload, "appid", "appId").ifBlank { WECHAT_APP_ID }
        val partnerId = firstString(payload, "partnerid", "partnerId")
        val prepayId = firstString(payload, "prepayid", "prepayId")
        val packageValue = firstString(payload, "package", "packageValue")
        val nonceStr = firstString(payload, "noncestr", "nonceStr")
        val timeStamp = firstString(payload, "timestamp", "timeStamp")
        val sign = firstString(payload, "paysign", "paySign", "sign")
        if (appId.isBlank() || partnerId.isBlank() || prepayId.isBlank() || packageValue.isBlank()
            || nonceStr.isBlank() || timeStamp.isBlank() || sign.isBlank()
        ) {
            return failed("invalid_wechat_payload", "微信支付参数不完整")
        }
        // The API object is created and registered with the constant app id, while the request
        // carries the payload's app id when one is given.
        val api: IWXAPI = WXAPIFactory.createWXAPI(activity.applicationContext, WECHAT_APP_ID, true)
        if (!api.isWXAppInstalled) return failed("wechat_not_installed", "您还未安装微信客户端")
        api.registerApp(WECHAT_APP_ID)
        val request = PayReq().apply {
            this.appId = appId
            this.partnerId = partnerId
            this.prepayId = prepayId
            this.packageValue = packageValue
            this.nonceStr = nonceStr
            this.timeStamp = timeStamp
            this.sign = sign
        }
        // A true result from sendReq means WeChat accepted the launch, so the result is reported
        // as pending.
        return if (api.sendReq(request)) handedOff() else failed("wechat_send_failed", "微信支付唤起失败")
    }

    private fun openMiniProgram(activity: Activity, payload: Map<*, *>): Map<String, Any?> {
        val userName = firstString(payload, "username", "userName")
        val path = string(payload, "path")
        if (userName.isBlank() || path.isBlank()) return failed(
            "invalid_miniprogram_payload",
            "微信小程序支付参数不完整"
        )
        val api: IWXAPI =
            WXAPIFactory.createWXAPI(activity.applicationContext, WECHAT_APP_ID, true)
        if (!api.isWXAppInstalled) return failed("wechat_not_installed", "您还未安装微信客户端")
        api.registerApp(WECHAT_APP_ID)
        val request = WXLaunchMiniProgram.Req().apply {
            this.userName = userName
            this.path = path
            // miniprogramType accepts a number or a numeric string and defaults to 0; extData
            // defaults to empty.
            miniprogramType = int(payload, "miniprogramType", 0)
            extData = string(payload, "extData")
        }
        return if (api.sendReq(request)) handedOff() else failed(
            "miniprogram_send_failed",
            "微信小程序唤起失败"
        )
    }

    private fun openExternalUrl(
        activity: Activity,
        payload: Map<*, *>,
        ensureAliPayCallback: Boolean
    ): Map<String, Any?> {
        // prePayTn takes precedence over url.
        val rawUrl = firstString(payload, "prePayTn", "url")
        if (rawUrl.isBlank()) return failed(
            if (ensureAliPayCallback) "invalid_alipay_payload" else "invalid_external_payload",
            if (ensureAliPayCallback) "支付宝支付参数不完整" else "外部支付地址为空"
        )
        // The callback is added before parsing, so the scheme check and the intent both use the
        // amended URL.
        val url = if (ensureAliPayCallback) withAliPayCallback(rawUrl) else rawUrl
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        // Only a non-blank scheme is required here, so any scheme, not just http, is passed to
        // ACTION_VIEW.
        if (uri?.scheme.isNullOrBlank()) return failed(
            if (ensureAliPayCallback) "invalid_alipay_payload" else "invalid_external_payload",
            "支付地址无效"
        )
        // startActivity throws ActivityNotFoundException when no app handles the URI; that and any
        // other exception become a failed result.
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            handedOff()
        } catch (_: Exception) {
            failed(
                if (ensureAliPayCallback) "open_alipay_failed" else "open_external_failed",
                if (ensureAliPayCallback) "无法打开支付宝" else "无法打开外部支付应用"
            )
        }
    }

    private fun openBankCardPayment(activity: Activity, payload: Map<*, *>): Map<String, Any?> {
        val url = firstString(payload, "prePayTn", "url")
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        // Unlike the external path, only http or https URLs pass, with the scheme compared
        // case-insensitively.
        if (url.isBlank() || uri?.scheme?.lowercase() !in setOf("http", "https")) {
            return failed("invalid_bank_card_payload", "银行卡支付地址无效")
        }
        return try {
            H5TopicLiveActivity.start(activity, url)
            handedOff("已打开银行卡支付页面")
        } catch (_: Exception) {
            failed("open_bank_card_page_failed", "无法打开银行卡支付页面")
        }
    }

    private fun withAliPayCallback(url: String): String {
        // The lookahead keeps the following & or end of string out of the match, so the
        // replacement rewrites only the separator and key.
        val normalizedRegex = Regex("([?&]thirdPartSchema=)(?=&|$)")
        if (normalizedRegex.containsMatchIn(url)) {
            return url.replace(normalizedRegex) { match ->
                "${match.groupValues[1]}xiaodandian://"
            }
        }
        val existingRegex = Regex("[?&]thirdPartSchema=[^&]+", RegexOption.IGNORE_CASE)
        if (existingRegex.containsMatchIn(url)) return url
        val separator = if (url.contains('?')) '&' else '?'
        return "${url}${separator}thirdPartSchema=xiaodandian://"
    }

    /**
     * Values are trimmed before the emptiness check, so a whitespace-only value falls through to
     * the next key.
     */
    private fun firstString(source: Map<*, *>, vararg keys: String): String {
        for (key in keys) {
            val value = string(source, key)
            if (value.isNotEmpty()) return value
        }
        return ""
    }

    private fun string(source: Map<*, *>, key: String): String =
        source[key]?.toString()?.trim().orEmpty()

    /**
     * Numbers are truncated by toInt, so 1.9 becomes 1; strings must parse as whole integers, so
     * "2.0" falls back to the default.
     */
    private fun int(source: Map<*, *>, key: String, defaultValue: Int): Int =
        when (val value = source[key]) {
            is Number -> value.toInt()
            null -> defaultValue
            else -> value.toString().toIntOrNull() ?: defaultValue
        }

    /**
     * The status is pending because this code only launches the payment and never sees its result.
     */
    private fun handedOff(message: String = "已唤起支付") = mapOf(
        "status" to "pending",
        "code" to "payment_handed_off",
        "message" to message,
        "payload" to emptyMap<String, Any?>()
    )

    private fun failed(
        code: String,
        message: String
    ) = mapOf(
        "status" to "failed",
        "code" to code,
        "message" to message,
        "payload" to emptyMap<String, Any?>()
    )
}
