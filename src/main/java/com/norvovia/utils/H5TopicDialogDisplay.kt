/*
 * Shows the topic dialog only when the state captured at request time still holds; each failed
 * check returns silently, so a stale result shows nothing.
 */
package com.norvovia.utils

import androidx.fragment.app.FragmentManager
import com.norvovia.bean.AppMatchLinkBean
import com.norvovia.dialog.H5TopicInDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * 仅在协程存活且账号、房间、请求版本都匹配时展示话题弹窗。
 */
internal fun CoroutineScope.showH5TopicDialogIfCurrent(
    expectedAccount: Triple<String, String, Boolean>,
    sourceVersion: Long,
    sourceRoomId: String,
    bean: AppMatchLinkBean,
    topicUrl: String,
    fragmentManager: FragmentManager
) {
    if (!isActive || expectedAccount != IntentUtils.scanAccount()) return
    // A newer request or a room switch makes sourceVersion or sourceRoomId stale.
    if (
        sourceVersion != LiveRoomsSwitchUtils.requestVersion ||
        sourceRoomId != LiveRoomsSwitchUtils.getZBId()
    ) return
    // No linkAttr means no dialog.
    val linkAttr = bean.linkAttr ?: return
    H5TopicInDialog.newInstance(
        linkAttr,
        topicUrl,
        bean.zbId
    ).show(fragmentManager, "H5TopicInDialog")
}
