/*
 * Turns the backend's credential response into one COS upload target and its temporary keys. parse
 * reports a response whose isok is not true as a BUSINESS failure with the numeric backend code.
 * It checks that the URL targets the bucket's own host and a .log object and that the validity
 * window is ordered. Any other problem becomes a CREDENTIAL_FORMAT failure that wraps the cause.
 */
package com.vellevik.lib_base.logging

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI

internal class AppLogCredentials private constructor(
    val url: String,
    val bucket: String,
    val region: String,
    val secretId: String,
    val secretKey: String,
    val token: String,
    val startTime: Long,
    val expiredTime: Long,
    val objectKey: String,
) {
    /**
     * Hides every field, including secretKey and token, whenever the object is logged or
     * interpolated.
     */
    override fun toString(): String = "AppLogCredentials(临时凭证已隐藏)"

    companion object {
        /**
         * 将后端返回契约转换为强类型上传目标；字段缺失统一归为凭证格式错误。
         */
        fun parse(json: String): AppLogCredentials = try {
            // A missing field makes get return null, and asString then throws; a blank one fails
            // require. Both end in the generic catch below.
            fun JsonObject.text(name: String): String = get(name).asString
                .also { require(it.isNotBlank()) { "上传凭证缺少字段" } }

            val root = JsonParser.parseString(json).asJsonObject
            val accepted = root["isok"]?.asBoolean ?: false
            if (!accepted) {
                // runCatching keeps a malformed code from turning the business rejection into a
                // format error, and a non-numeric code gives null.
                val backendCode = runCatching {
                    root["code"]?.asString?.toIntOrNull()
                }.getOrNull()
                throw AppLogUploadFailure(
                    "",
                    reason = AppLogUploadFailure.Reason.BUSINESS,
                    businessCode = backendCode,
                )
            }
            val data = root["dataObj"].asJsonObject
            val url = data.text("url")
            val target = URI(url)
            val bucket = data.text("bucket")
            val region = data.text("region")
            // Bucket logs-1 with region ap-guangzhou gives logs-1.cos.ap-guangzhou.myqcloud.com,
            // the only host accepted.
            val expectedHost = "$bucket.cos.$region.myqcloud.com"
            require(
                target.scheme == "https" &&
                    target.host == expectedHost &&
                    target.userInfo == null &&
                    target.query == null &&
                    target.fragment == null
            ) { "上传目标地址不合法" }
            // A path of /a/b.log yields the object key a/b.log.
            val objectKey = target.path.removePrefix("/")
            require(objectKey.isNotBlank() && objectKey.endsWith(".log")) { "日志对象名称不合法" }
            val startTime = data.text("startTime").toLong()
            val expiredTime = data.text("expiredTime").toLong()
            require(startTime > 0 && expiredTime > startTime) { "临时凭证有效期不合法" }
            AppLogCredentials(
                url = url,
                bucket = bucket,
                region = region,
                secretId = data.text("tmpSecretId"),
                secretKey = data.text("tmpSecretKey"),
                token = data.text("token"),
                startTime = startTime,
                expiredTime = expiredTime,
                objectKey = objectKey,
            )
        } catch (error: AppLogUploadFailure) {
            // Rethrown unchanged so that a BUSINESS failure is not rewrapped by the catch below.
            throw error
        } catch (error: Exception) {
            throw AppLogUploadFailure(
                "",
                reason = AppLogUploadFailure.Reason.CREDENTIAL_FORMAT,
                cause = error,
            )
        }
    }
}
