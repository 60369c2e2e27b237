/*
 * Turns a failed log upload's exception into one user-facing message. It walks the cause chain
 * once and picks a reason by checking exception types in a fixed priority order. If none match, it
 * falls back to typed upload failures, then to exact message texts, then to generic IO wording.
 * The reason is then wrapped in a stage-specific sentence, and the stage is taken from the first
 * AppLogUploadFailure in the chain or else from the caller. describeChain gives a log-safe summary
 * built from class names only, and no mutable state is shared.
 */
package com.vellevik.lib_base.logging

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException

object AppLogUploadDiagnostics {

    /**
     * Service codes allowed to appear verbatim; any other serviceCode is shown as a generic label
     * in describeFailure.
     */
    private val KNOWN_COS_ERROR_CODES = setOf(
        "AccessDenied",
        "InvalidAccessKeyId",
        "SignatureDoesNotMatch",
        "ExpiredToken",
        "RequestExpired",
        "InvalidToken",
        "NoSuchBucket",
        "InvalidRequest",
        "InvalidArgument",
        "RequestTimeTooSkewed",
        "RequestTimeout",
        "SlowDown",
        "InternalError",
        "BadDigest",
        "InvalidDigest"
    )

    // Only sanitized class names are joined, never exception messages.
    fun describeChain(error: Throwable): String =
        collectCauses(error).joinToString(" -> ") {
            // Each name is capped at 80 characters and every character outside letters, digits,
            // underscore and dollar becomes an underscore; anonymous classes have a blank
            // simpleName, hence the fallback.
            it.javaClass.simpleName
                .take(80)
                .replace(Regex("[^A-Za-z0-9_$]"), "_")
                .ifBlank { "Throwable" }
        }

    /**
     * Follows cause links from the outermost error, stopping at null, after 16 entries, or at the
     * first repeated instance, so a cyclic cause chain cannot loop forever; a null input gives an
     * empty list.
     */
    private fun collectCauses(error: Throwable?): List<Throwable> {
        val result = mutableListOf<Throwable>()
        // Identity comparison keeps throwables with an overridden equals distinct and detects
        // cycles by reference.
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current = error
        while (current != null && result.size < 16 && visited.add(current)) {
            result += current
            current = current.cause
        }
        return result
    }

    fun buildUploadMessage(stage: String, error: Throwable): String {
        val chain = collectCauses(error)
        // The stage of the first AppLogUploadFailure in the chain takes precedence over the given one.
        val failure = chain.filterIsInstance<AppLogUploadFailure>().firstOrNull()
        val failureStage = failure?.stage ?: stage
        // The first true branch wins, so a chain holding both UnknownHostException and
        // SSLException reports DNS; a TimeoutException under stage PREPARE gets the
        // packing-timeout text, elsewhere the connection-timeout text.
        val reason = when {
            chain.any { it is UnknownHostException } -> "DNS 解析失败，请检查网络"
            failureStage == "PREPARE" && chain.any { it is TimeoutException } -> "刷新或打包日志超时，请稍后重试"
            chain.any { it is SocketTimeoutException || it is TimeoutException } -> "连接超时，请检查网络后重试"
            chain.any { it is SSLException } -> "TLS 证书或安全连接失败"
            chain.any { it is ConnectException } -> "无法连接服务器"
            // Typed failures are consulted only when no network exception type matched above.
            failure != null -> describeFailure(failure)
            else -> findKnownMessage(chain) ?: when {
                chain.any { it is IOException } -> "文件或网络读写失败"
                else -> "操作失败，请查看上传诊断"
            }
        }
        // An uncertain-result exception anywhere in the chain replaces the stage wording but keeps
        // the chosen reason.
        if (chain.any { it is AppLogUploadUncertainException }) {
            return "上传 COS 结果未确认：$reason；日志包已保留，请联系研发核实后处理"
        }
        // Any unlisted stage, including PREPARE, falls to the preparation wording.
        return when (failureStage) {
            "COS" -> "上传 COS 失败：$reason"
            "ES" -> "COS 已上传，ES 索引提交失败：$reason；点击重试只补交索引"
            "CLEANUP" -> "COS 和 ES 已提交，本地清理失败：$reason；再次点击只重试本地清理"
            "STS" -> "获取上传凭证失败：$reason"
            "SAVE_RESULT" -> "COS 已上传，本地结果保存失败：$reason；本进程重试只补存结果和索引"
            else -> "准备日志失败：$reason"
        }
    }

    private fun findKnownMessage(chain: List<Throwable>): String? {
        // chain is ordered from outermost wrapper to innermost cause.
        for (error in chain) {
            // Only exact matches count, and a null message matches nothing; the outermost matching
            // throwable decides.
            when (error.message) {
                "日志存储空间不足，请先重试已有上传" -> return "日志存储空间不足"
                "日志磁盘预算不足" -> return "日志存储空间不足"
                "获取 ES 上报地址失败" -> return "获取 ES 上报地址失败"
                "上传日志缓存空间不足，请先重试已有上传" -> return "上传缓存空间不足，请先重试已有上传任务"
                "请先登录后上传日志" -> return "请先登录后上传日志"
                "待上传日志文件缺失或损坏" -> return "待上传日志文件缺失或校验失败"
                "尚未同意隐私协议" -> return "请先同意隐私协议"
                "当前环境未配置日志上传接口" -> return "当前环境未配置日志上传接口"
                "日志公钥未配置，暂时无法上传", "日志公钥未配置或采集尚未开启" -> return "日志公钥未配置或采集未开启"
                "索引已提交，但本地状态清理失败" -> return "无法清理本地上传状态"
                "日志队列不可用" -> return "日志写入队列不可用，请稍后重试"
                "ES 索引提交失败" -> return "ES 服务返回失败"
                "暂无可上传日志" -> return "暂无可上传日志，请先产生业务日志后重试"
                "请先同意隐私协议" -> return "请先同意隐私协议"
                "无法保存上传状态" -> return "无法保存本地上传状态，请检查存储空间"
                "ES 上报地址不可用" -> return "获取 ES 上报地址失败"
            }
        }
        return null
    }

    private fun describeFailure(failure: AppLogUploadFailure): String {
        // Statuses outside 100..599 are dropped, so the prefix is null.
        val stagePrefix = failure.httpStatus
            ?.takeIf { it in 100..599 }
            ?.let { "HTTP $it" }
        return when (failure.reason) {
            AppLogUploadFailure.Reason.HTTP -> {
                val reason = stagePrefix ?: "HTTP 请求失败"
                // For example, status 403 gives "HTTP 403" plus the login hint, while status 0
                // gives the generic HTTP text with no hint.
                reason + if (failure.httpStatus in setOf(401, 403)) "，请检查登录状态和服务权限" else ""
            }
            AppLogUploadFailure.Reason.BUSINESS -> {
                val status = failure.businessCode?.let { "（业务码 $it）" }.orEmpty()
                "服务拒绝请求$status"
            }
            AppLogUploadFailure.Reason.CREDENTIAL_FORMAT -> "上传凭证响应格式或字段不正确"
            AppLogUploadFailure.Reason.RESPONSE_TOO_LARGE -> "上传凭证响应超过大小限制"
            AppLogUploadFailure.Reason.COS_SERVICE -> {
                // Only known COS error codes are shown as they are.
                val code = failure.serviceCode
                    ?.takeIf { it in KNOWN_COS_ERROR_CODES }
                    ?: "其它 COS 服务错误"
                // Null parts are dropped: status 403 with code AccessDenied joins both parts and
                // adds the policy hint, while an unknown code with no status yields only the
                // generic label.
                listOfNotNull(stagePrefix, code).joinToString("，") +
                    if (failure.serviceCode == "AccessDenied") "；请核对 PutObject 临时授权、对象路径及存储桶策略" else ""
            }
            AppLogUploadFailure.Reason.COS_CLIENT -> {
                val code = failure.clientCode?.let { "（错误码 $it）" }.orEmpty()
                "COS 客户端错误$code"
            }
        }
    }
}
