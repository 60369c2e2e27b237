/*
 * Builds a log record from a message and account values read through VzanSPUtils, then hands it to
 * VZanSDKRecordsLogUtils, either without waiting or as a suspending call that returns a Result.
 * Every path wraps the message in a VZanSDKLogInfoVideoBean whose other fields are blank or zero,
 * and tags the record with the fixed code "-100".
 */
package com.norvovia.uploadtool

import com.vellevik.lib_base.utils.VzanSPUtils
import kotlin.ranges.coerceAtLeast

/**
 * Collects log entries and submits them only while the privacy agreement is accepted
 * (VzanSPUtils.getIsShowProtocol()).
 */
object LogUploadInfoUtils {

    @JvmStatic
    fun uploadInfo(type: Int, s: String?) {
        // Fills topId with "0" and time with 0 for callers that have no topic context.
        uploadInfo(type, "0", 0, s)
    }

    @JvmStatic
    fun uploadInfo(type: Int, topId: String, time: Long, s: String?) {
        val nickname = VzanSPUtils.getNickname()
        val userId = VzanSPUtils.getUserId()
        val mVZanSDKLogInfoVideoBean =
            VZanSDKLogInfoVideoBean(0, 0, "", 0, "", s, "", "", mutableListOf())
        val dataBean =
            VZanSDKLogBean.createDataBean(
                type,
                "-100",
                mVZanSDKLogInfoVideoBean,
                nickname,
                userId,
                "",
                topId,
                time
            )
        // The record is built before the agreement check, so when the agreement is not accepted it
        // is built and then dropped.
        if (VzanSPUtils.getIsShowProtocol()) {
            // topId is passed as the first argument here, while uploadStatistInfo passes "0".
            VZanSDKRecordsLogUtils.doRecordsLogSync(topId, userId, dataBean)
        }
    }

    suspend fun uploadInfoAwait(
        type: Int,
        s: String,
        unionId: String,
        topId: String,
        byPlatformUserId: String,
        time: Long = 0,
    ): Result<Unit> {
        // Submit only while the privacy agreement is accepted and the account is unchanged
        if (
            !VzanSPUtils.getIsShowProtocol()
            || VzanSPUtils.getUnionId() != unionId
            || VzanSPUtils.getUserId() != topId
        ) {
            // Returns before building anything, so the caller learns that nothing was sent.
            return Result.failure(IllegalStateException("账号已变化或未同意隐私协议"))
        }
        val videoBean =
            VZanSDKLogInfoVideoBean(0, 0, "", 0, "", s, "", "", mutableListOf())
        // Unlike uploadInfo, the nickname slot gets byPlatformUserId and the userId slot gets
        // topId, which the check above has matched to the stored user id. A negative time such as
        // -5 becomes 0.
        val dataBean =
            VZanSDKLogBean.createDataBean(
                type,
                "-100",
                videoBean,
                byPlatformUserId,
                topId,
                "",
                "0",
                time.coerceAtLeast(0L)
            )
        // The Result from submitAwait is returned unchanged.
        return VZanSDKRecordsLogUtils.submitAwait("0", topId, dataBean)
    }

    fun uploadStatistInfo(
        type: Int,
        topId: String,
        time: Long,
        downKb: Int,
        upKb: Int,
        streamId: String,
        s: String?,
    ) {
        val nickname = VzanSPUtils.getNickname()
        val userId = VzanSPUtils.getUserId()

        val mVZanSDKLogInfoVideoBean =
            VZanSDKLogInfoVideoBean(0, 0, "", 0, "", s, "", "", mutableListOf())
        val createStaticDataBean = VZanSDKLogBean.createStaticDataBean(
            type, "-100", mVZanSDKLogInfoVideoBean, nickname, userId, "", topId, time,
            downKb, upKb, streamId
        )
        if (VzanSPUtils.getIsShowProtocol()) {
            // Sends "0" as the first argument, while the real topId travels inside the data bean.
            VZanSDKRecordsLogUtils.doRecordsLogSync("0", userId, createStaticDataBean)
        }
    }

}
