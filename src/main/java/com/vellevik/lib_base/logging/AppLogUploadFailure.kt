/*
 * Describes a failed upload stage as a Reason category, with whichever HTTP, business, service or
 * client code applies and an optional cause.
 */
package com.vellevik.lib_base.logging

class AppLogUploadFailure(
    val stage: String,
    val reason: Reason,
    val httpStatus: Int? = null,
    val businessCode: Int? = null,
    val serviceCode: String? = null,
    val clientCode: Int? = null,
    cause: Throwable? = null
) : IllegalStateException("日志上传阶段失败", cause) {
    enum class Reason { HTTP, BUSINESS, CREDENTIAL_FORMAT, RESPONSE_TOO_LARGE, COS_SERVICE, COS_CLIENT }
}
