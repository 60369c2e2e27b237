/*
 * Implements the LogUploader transport used for background log uploads. sendLog serializes the
 * request parameters to JSON and submits them through LogUploadInfoUtils. uploadFile asks
 * AppLogUploadManager for STS credentials, reports each stage for attemptId, and hands the target
 * object to onPrepared before sending the file to COS. COS failures become either an
 * AppLogUploadFailure or an AppLogUploadRejectedException, and one expired-credential rejection
 * triggers a second credential fetch.
 */
package com.norvovia.logging

import android.util.Log
import com.google.gson.Gson
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.vellevik.lib_base.logging.AppLogUploadFailure
import com.vellevik.lib_base.logging.AppLogUploadRejectedException
import com.vellevik.lib_base.logging.LogUploader
import com.vellevik.lib_base.logging.UploadedObject
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.uploadtool.LogUploadInfoUtils
import java.io.File
import java.util.concurrent.CancellationException

/**
 * 纯传输层：完成后台日志的三段链路——
 * 后端 STS 校验 -> COS 上传 -> 上传记录写入。
 *
 * 这部分只处理“怎么把文件送到服务端”，不判断任务业务状态。
 */
internal class AppLogUploadManagerTransport(
    private val attemptId: Long,
    private val unionId: String,
    private val bizCode: String,
) : LogUploader {
    override suspend fun sendLog(params: Map<String, Any?>, requestId: String) {
        // A missing or non-numeric zbId becomes 0, and a negative value is clamped to 0. For
        // example, "123" gives 123 and "-5" gives 0.
        val zbId = params["zbId"]?.toString()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        // The whole map is serialized, including zbId, so the parsed room id is also sent
        // separately.
        val uploadInfo = Gson().toJson(params)
        // The entry is sent as the signed-in user (the account check of uploadInfoAwait), with
        // bizCode in the user-name field and the room id.
        LogUploadInfoUtils.uploadInfoAwait(
            7301,
            uploadInfo,
            unionId,
            VzanSPUtils.getUserId(),
            bizCode,
            zbId
        ).getOrThrow()
    }

    override suspend fun uploadFile(
        file: File,
        clientLogNo: String,
        onPrepared: (UploadedObject) -> Unit
    ): UploadedObject {
        val manager = AppLogUploadManager
        // 凭证过期时最多重新获取一次
        repeat(2) { attempt ->
            check(VzanSPUtils.getUnionId() == clientLogNo) { "账号已变化" }
            // Stages are reported in the order STS, PREPARE, COS, and each retry reports them
            // again.
            manager.callUpdateState(attemptId, "STS", "获取上传凭证")
            // Cancellation is rethrown unwrapped so coroutine cancellation still propagates. Every
            // other fetch error is wrapped as a rejection.
            val credentials = try {
                manager.callFetchStsCredentials(clientLogNo, file.name, attemptId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                throw AppLogUploadRejectedException(error)
            }
            // Remaining seconds are expiredTime minus the current epoch seconds. For example, an
            // expiry 1800 seconds ahead logs 1800.
            Log.i(
                "AppLogUpload",
                "attempt=$attemptId stage=STS 凭证校验通过，剩余有效秒数=${credentials.expiredTime - System.currentTimeMillis() / 1000}"
            )
            val result = UploadedObject(credentials.url, credentials.objectKey)
            manager.callUpdateState(attemptId, "PREPARE", "保存上传状态")
            // The caller gets the URL and object key before any bytes are sent. On a retry it is
            // called again with the new credentials.
            onPrepared(result)

            manager.callUpdateState(attemptId, "COS", "上传 COS")
            try {
                manager.callUploadToCos(file, credentials, attemptId)
                Log.i(
                    "AppLogUpload",
                    "attempt=$attemptId stage=COS 文件上传已确认成功 bytes=${file.length()}"
                )
                // The result is returned only when callUploadToCos finishes without throwing.
                return result
            } catch (error: CosXmlServiceException) {
                // Only the first attempt retries. On the second attempt, the same codes fall
                // through and are thrown as rejections by the check below.
                if (attempt == 0 && error.errorCode in setOf("ExpiredToken", "RequestExpired")) {
                    Log.i(
                        "AppLogUpload",
                        "attempt=$attemptId stage=STS COS 明确拒绝过期凭证，重新获取一次"
                    )
                    return@repeat
                }
                val failure = AppLogUploadFailure(
                    stage = "COS",
                    reason = AppLogUploadFailure.Reason.COS_SERVICE,
                    httpStatus = error.statusCode,
                    serviceCode = error.errorCode,
                    cause = error
                )
                // These service codes are wrapped as rejections, while any other service code is
                // thrown as a plain failure.
                if (error.errorCode in setOf(
                        "ExpiredToken", "RequestExpired", "AccessDenied",
                        "InvalidAccessKeyId", "SignatureDoesNotMatch", "InvalidToken",
                        "NoSuchBucket", "InvalidRequest", "InvalidArgument"
                    )
                ) {
                    throw AppLogUploadRejectedException(failure)
                }
                throw failure
            } catch (error: CosXmlClientException) {
                // Client-side COS errors are never treated as rejections.
                throw AppLogUploadFailure(
                    stage = "COS",
                    reason = AppLogUploadFailure.Reason.COS_CLIENT,
                    clientCode = error.errorCode,
                    cause = error
                )
            }
        }
        throw IllegalStateException("上传凭证已失效")
    }
}
