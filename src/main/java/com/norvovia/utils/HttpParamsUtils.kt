package com.norvovia.utils

import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.VzanSPUtils

/**
 * The headers and query parameters every API request carries: who is signed in, which room is
 * current and which app asks.
 */
object HttpParamsUtils {

    fun getHttpHeader(): Map<String, String> = linkedMapOf(
        "Authorization" to VzanSPUtils.getToken().orEmpty(),
        "NJYQ_UserId" to VzanSPUtils.getEncryId(),
        "buid" to VzanSPUtils.getUserId(),
        "unionid" to VzanSPUtils.getUnionId(),
        "packagename" to AppContextHolder2.getContext().packageName,
        "wxappid" to "YOUR_WECHAT_APP_ID",
        "platform" to "android"
    )

    /**
     * The common parameters plus each entry of body whose value is not null; body wins on a
     * shared key.
     */
    fun getGeneralParams(body: Map<String, String?>): Map<String, String> {
        val params = linkedMapOf(
            "zbid" to LiveRoomsSwitchUtils.getZBId(),
            "userId" to VzanSPUtils.getUserId(),
            "platform" to "android",
            "timestamp" to System.currentTimeMillis().toString()
        )
        body.forEach { (key, value) -> if (value != null) params[key] = value }
        return params
    }

    fun getHttpParams(body: Map<String, String?> = emptyMap()): Map<String, String> = getGeneralParams(body)
}
