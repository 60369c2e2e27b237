/*
 * Saves the room ID through IntentUtils.saveZbId, then starts the scan-code call with the
 * persisted ID, stopping early on cancellation or a changed account, request or room.
 */
package com.norvovia.utils

import com.norvovia.bean.AppMatchLinkBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * 保存直播间 ID 后触发扫码绑定。
 * 协程、账号、请求版本或房间不匹配时直接返回。
 */
internal suspend fun CoroutineScope.saveTopicAndScan(
    expectedAccount: Triple<String, String, Boolean>,
    sourceVersion: Long,
    sourceRoomId: String,
    bean: AppMatchLinkBean
) {
    if (!isActive) return
    if (expectedAccount != IntentUtils.scanAccount()) return
    if (
        sourceVersion != LiveRoomsSwitchUtils.requestVersion ||
        sourceRoomId != LiveRoomsSwitchUtils.getZBId()
    ) return
    // A null result from saveZbId stops the flow before scanning.
    val persistedZbId = IntentUtils.saveZbId(
        bean,
        expectedAccount,
        sourceRoomId,
        sourceVersion
    ) ?: return
    // Cancellation is checked again after saving, before the scan starts.
    if (!isActive) return
    val path = bean.link ?: return
    IntentUtils.invokeScanAppCode(path, persistedZbId, expectedAccount)
}
