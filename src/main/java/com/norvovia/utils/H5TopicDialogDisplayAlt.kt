/*
 * Shows the topic dialog only while the coroutine is active and the scanned account, request
 * version and room ID still match the values passed in; its body matches
 * showH5TopicDialogIfCurrent.
 */
package com.norvovia.utils

import androidx.fragment.app.FragmentManager
import com.norvovia.bean.AppMatchLinkBean
import com.norvovia.dialog.H5TopicInDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.showH5TopicDialogAlt(
    expectedAccount: Triple<String, String, Boolean>,
    sourceVersion: Long,
    sourceRoomId: String,
    bean: AppMatchLinkBean,
    topicUrl: String,
    fragmentManager: FragmentManager
) {
    if (!isActive || expectedAccount != IntentUtils.scanAccount()) return
    if (
        sourceVersion != LiveRoomsSwitchUtils.requestVersion ||
        sourceRoomId != LiveRoomsSwitchUtils.getZBId()
    ) return
    // A null linkAttr ends the call without showing anything.
    val linkAttr = bean.linkAttr ?: return
    H5TopicInDialog.newInstance(
        linkAttr,
        topicUrl,
        bean.zbId
    ).show(fragmentManager, "H5TopicInDialog")
}
