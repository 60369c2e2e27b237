/*
 * Records the payment lifecycle as analytics events. beginAttempt returns a PaymentStepLog that
 * logs request, launch and exception stages under one attemptId. Alipay callback URLs and WeChat
 * SDK responses are turned into a single result through PayStatusMapper and logged as callback
 * events, which are marked unverified and are not linked to any attempt. Every path ends in
 * logPaymentEvent, which chooses a log level from the result and sends a "payment."-prefixed
 * business event to AppAnalytics. The callback entry points wrap their work in runCatching, so a
 * parsing or logging failure is dropped rather than thrown.
 */
package com.norvovia.logging

import android.net.Uri
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelpay.PayResp
import com.vellevik.lib_base.logging.AppAnalytics
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

object AppPaymentLog {
    /**
     * The properties and the analytics context are fixed when the object is built, so every stage
     * logged through one instance carries the same attemptId and context, even if the current
     * context changes later.
     */
    class PaymentStepLog(private val properties: Map<String, Any?>, private val context: Map<String, String>) {
        fun logStage(stage: String, result: String, reason: String? = null, details: Map<String, Any?> = emptyMap()) {
            // Map addition lets the right-hand map win: details override the attempt properties,
            // and result/reason override both, so a "result" key inside details is discarded. A
            // null reason is still sent as a key.
            logPaymentEvent(
                eventName = stage,
                properties = properties + details + mapOf("result" to result, "reason" to reason),
                context = context
            )
        }

        /**
         * A rejected launch is logged as "failed" with reason "send_rejected", which
         * logPaymentEvent reports at error level. An accepted launch is "handed_off" at info
         * level.
         */
        fun logLaunch(accepted: Boolean, details: Map<String, Any?> = emptyMap()) {
            logStage(
                stage = "launch",
                result = if (accepted) "handed_off" else "failed",
                reason = if (accepted) null else "send_rejected",
                details = details
            )
        }

        // Logs the failure of the block and rethrows it
        inline fun runLogged(block: () -> Unit) =
            try {
                block()
            } catch (e: Exception) {
                // Cancellation is logged as "interrupted", which maps to warn level instead of
                // error. Only Exception is caught, so an Error passes through without being
                // logged.
                val cancelled = e is CancellationException
                logStage(
                    stage = "exception",
                    result = if (cancelled) "interrupted" else "failed",
                    reason = if (cancelled) "operation_cancelled" else "exception",
                    details = mapOf("exceptionClass" to e.javaClass.name)
                )
                // The original exception is rethrown after logging, so callers still see the
                // failure. On success the block's Unit is returned.
                throw e
            }
    }

    /**
     * Each call creates a fresh random attemptId, cuts orderId to 256 characters and captures the
     * analytics context at this moment. It also logs the "request" stage before returning.
     */
    fun beginAttempt(
        method: String,
        provider: String,
        flow: String,
        orderId: String? = null,
        requestInput: Map<String, Any?> = emptyMap()
    ): PaymentStepLog =
        PaymentStepLog(
            properties = mapOf(
                "attemptId" to UUID.randomUUID().toString(),
                "method" to method,
                "provider" to provider,
                "flow" to flow,
                "orderId" to orderId?.take(256),
                "orderIdSource" to "request",
                "contextScope" to "request_started",
                "serverVerified" to false
            ),
            context = AppAnalytics.currentContext()
        ).apply {
            // requestInput is merged as details, so its keys can override any of the attempt
            // properties above.
            logStage(
                stage = "request",
                result = "requested",
                details = requestInput
            )
        }

    /**
     * A value is returned only when the parameter appears exactly once: absent or repeated names
     * give null. The result is cut to 2048 characters, and any exception from the Uri, such as one
     * from an opaque URI, also gives null.
     */
    fun readQueryParam(uri: Uri?, name: String): String? =
        runCatching { uri?.getQueryParameters(name)?.singleOrNull()?.take(2048) }.getOrNull()

    fun recordAlipayCallback(url: String?, source: String) {
        runCatching { logAlipayCallbackUrl(url, source) }
    }

    fun handleWechatResponse(response: BaseResp?, source: String, alreadyLogged: Boolean = false) {
        runCatching { logWechatResponse(response, source, alreadyLogged) }
    }

    /**
     * Oversized, blank or invalid JSON gives null, as does a missing or blank orderId, because
     * optString returns an empty string for a missing key.
     */
    fun readOrderId(payload: String?): String? =
        payloadObject(payload)?.optString("orderId")?.takeIf { it.isNotBlank() }

    private fun logAlipayCallbackUrl(url: String?, source: String) {
        // A URL longer than 32768 characters is not parsed at all. Every query field then becomes
        // null and the result becomes "unknown", while callbackLength still records the real
        // length.
        val uri = url?.takeIf { it.length <= 32768 }?.let { runCatching { Uri.parse(it) }.getOrNull() }
        val rawStatus = readQueryParam(uri, "status")
        // For example, status=cancel gives "cancelled". A missing or unlisted status gives
        // "unknown", which also adds the order-check reason below.
        val result = PayStatusMapper.mapResultStatus(rawStatus)
        logCallbackReceived(
            provider = "alipay",
            flow = "mini_program",
            source = source,
            result = result,
            details = mapOf(
                "rawStatus" to rawStatus,
                "message" to readQueryParam(uri, "message"),
                "returnedOrderId" to readQueryParam(uri, "orderId"),
                "callbackPresent" to !url.isNullOrEmpty(),
                "callbackLength" to url?.length,
                "resultSource" to "callback_url_status",
                "reason" to result.takeIf { it == "unknown" }?.let { "missing_or_unrecognized_status_requires_order_check" }
            )
        )
    }

    private fun payloadObject(raw: String?): JSONObject? =
        raw
            ?.takeIf { it.isNotBlank() && it.length <= 32768 }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * An empty string is treated the same as a missing key.
     */
    private fun readPayloadString(raw: String?, key: String): String? = payloadObject(raw)?.optString(key)?.takeIf { it.isNotEmpty() }

    /**
     * The number 0 and the string "0" both give 0. A value such as 1.5 becomes "1.5", which
     * toIntOrNull rejects, so it gives null, as do booleans and nested objects.
     */
    private fun readPayStatus(raw: String?): Int? =
        when (val value = payloadObject(raw)?.opt("payStatus")) {
            is Number, is String -> value.toString().toIntOrNull()
            else -> null
        }

    private fun logWechatResponse(response: BaseResp?, source: String, alreadyLogged: Boolean) {
        // Responses unrelated to payment are skipped unless alreadyLogged is set
        if (!alreadyLogged && response !is PayResp && response !is WXLaunchMiniProgram.Resp &&
            response !is WXOpenBusinessView.Resp
        ) {
            return
        }
        // When alreadyLogged is set on a response that is not a PayResp, the result is forced to
        // "unknown" further down.
        val subscribeMessageResponse = alreadyLogged && response !is PayResp
        val miniProgramResponse = response as? WXLaunchMiniProgram.Resp
        val merchantTransferResponse = response as? WXOpenBusinessView.Resp
        val hasTypedPayload = miniProgramResponse != null || merchantTransferResponse != null
        val extMsg = miniProgramResponse?.extMsg ?: merchantTransferResponse?.extMsg
        val payload = payloadObject(extMsg)
        val rawStatus = readPayloadString(extMsg, "status")
        val payStatus = readPayStatus(extMsg)
        // A key that is present but unusable (for example "status":"" or "payStatus":"abc") marks
        // the payload invalid, and combineStatus then answers "unknown".
        val hasInvalidPaymentStatus = payload?.run {
            (has("status") && rawStatus == null) || (has("payStatus") && payStatus == null)
        } == true
        // The cases are checked in order. A null or subscribe response gives "unknown". A mini
        // program response is reconciled with its payload. For a merchant transfer, an errCode of
        // 0 still gives "unknown", because the SDK code alone does not prove success. Any other
        // response is mapped from its errCode.
        val result = if (response == null || (subscribeMessageResponse && response !is PayResp)) "unknown"
            else miniProgramResponse?.let {
                PayStatusMapper.combineStatus(response.errCode, rawStatus, payStatus, hasInvalidPaymentStatus)
            } ?: merchantTransferResponse?.let {
                if (response.errCode == 0) "unknown" else PayStatusMapper.mapSdkCode(response.errCode)
            } ?: PayStatusMapper.mapSdkCode(response.errCode)
        // The flow is chosen by the first typed response that matches, and anything else counts as
        // a native payment.
        logCallbackReceived(
            provider = "wechat",
            flow = when {
                miniProgramResponse != null -> "mini_program"
                merchantTransferResponse != null -> "merchant_transfer"
                else -> "native"
            },
            source = source,
            result = result,
            details = mapOf(
                "sdkCode" to response?.errCode,
                "sdkMessage" to response?.errStr?.take(2048),
                "sdkResult" to PayStatusMapper.mapSdkCode(response?.errCode),
                "transaction" to response?.transaction?.take(256),
                "responseType" to response?.type,
                "returnedOrderId" to payload?.optString("orderId")?.take(256),
                "rawStatus" to rawStatus?.take(128),
                "payStatus" to payStatus,
                "businessType" to merchantTransferResponse?.businessType?.take(256),
                "transferResult" to payload?.optString("result")?.take(256),
                "callbackPayloadPresent" to !extMsg.isNullOrEmpty(),
                "callbackPayloadParsed" to (payload != null),
                "paymentStatusInvalid" to hasInvalidPaymentStatus,
                "resultSource" to if (hasTypedPayload) "callback_payload" else "sdk_callback",
                "reason" to result.takeIf { it == "unknown" }?.let { "missing_or_unrecognized_result_requires_order_check" }
            )
        )
    }

    private fun logPaymentEvent(
        eventName: String,
        properties: Map<String, Any?>,
        context: Map<String, String> = AppAnalytics.currentContext()
    ) {
        // Any failure while building or sending the event is swallowed, so logging cannot break
        // the payment flow.
        runCatching {
            val result = properties["result"]
            val method = (properties["method"] as? String)?.takeIf { it.isNotBlank() }
            // A summary is added only when a method is present, which means callback and
            // h5_dispatch events never have one. Example: method "pay" on launch gives "JS.pay ·
            // payment.launch · handed_off".
            val summary = method?.let { "JS.$it · payment.$eventName · $result".take(512) }
            AppAnalytics.logEvent(
                eventType = "business",
                data = mapOf("name" to "payment.$eventName", "properties" to properties) +
                            summary?.let { mapOf("summary" to it) }.orEmpty(),
                level = when (result) {
                    "failed" -> "error"
                    "unknown", "not_dispatched", "interrupted" -> "warn"
                    else -> "info"
                },
                module = "payment",
                context = context
            )
        }
    }

    /**
     * details come first in the sum, so these fixed keys override any detail with the same name,
     * including "reason" never being overridden here because it is not among them.
     */
    private fun logCallbackReceived(
        provider: String,
        flow: String,
        source: String,
        result: String,
        details: Map<String, Any?>
    ) {
        logPaymentEvent(
            eventName = "callback",
            properties = details + mapOf(
                "provider" to provider,
                "flow" to flow,
                "source" to source,
                "result" to result,
                "orderIdSource" to "callback_payload",
                "requestAssociation" to "unverified",
                "contextScope" to "callback_received",
                "serverVerified" to false
            )
        )
    }

    fun logH5Dispatch(
        provider: String,
        flow: String,
        receiver: String,
        dispatched: Boolean,
        legacyOrderId: String?
    ) {
        // A dispatch that could not happen is logged as "not_dispatched", which is warn level,
        // with the reason "webview_unavailable".
        logPaymentEvent(
            eventName = "h5_dispatch",
            properties = mapOf(
                "provider" to provider,
                "flow" to flow,
                "receiver" to receiver,
                "result" to if (dispatched) "dispatch_requested" else "not_dispatched",
                "reason" to if (dispatched) null else "webview_unavailable",
                "legacyOrderId" to legacyOrderId?.take(256),
                "orderIdSource" to "legacy_shared_state",
                "callback" to "__VzanAppChannelMessage",
                "jsExecutionConfirmed" to false
            )
        )
    }
}
