/*
 * Saves the room number, then opens the link in the H5 topic live activity. It stops silently if
 * the scope, scanned account, request version or room changed, or if the save returned null.
 */
package com.norvovia.utils

import com.vellevik.lib_base.utils.ActivityStackManager
import com.norvovia.bean.AppMatchLinkBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * 保存直播间编号（强一致），然后打开 H5 话题直播间 link
 */
suspend fun saveZbIdAndOpenH5TopicLive(
    scope: CoroutineScope,
    expectedAccount: Triple<String, String, Boolean>,
    sourceVersion: Long,
    sourceRoomId: String,
    bean: AppMatchLinkBean
) {
    if (!scope.isActive) return
    if (expectedAccount != IntentUtils.scanAccount()) return
    if (sourceVersion != LiveRoomsSwitchUtils.requestVersion || sourceRoomId != LiveRoomsSwitchUtils.getZBId()) return

    val saved = IntentUtils.saveZbId(bean, expectedAccount, sourceRoomId, sourceVersion)
    if (saved == null || !scope.isActive) return

    // A null link skips opening even though the save already succeeded.
    bean.link?.let {
        val ss = ActivityStackManager.currentActivity() ?: return
        IntentUtils.startH5TopicLiveActivity(ss, it)
    }
}
