/*
 * Shows the H5 topic dialog for a matched link, but only if nothing has changed since the caller
 * captured its values.
 */
package com.norvovia.utils

import androidx.fragment.app.FragmentManager
import com.norvovia.bean.AppMatchLinkBean
import com.norvovia.dialog.H5TopicInDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * 判断是否仍是当前账号和房间，若是则在弹窗中打开 H5 话题直播间
 */
fun openH5TopicInDialogIfCurrent(
    scope: CoroutineScope,
    expectedAccount: Triple<String, String, Boolean>,
    sourceVersion: Long,
    sourceRoomId: String,
    bean: AppMatchLinkBean,
    topicUrl: String,
    fragmentManager: FragmentManager
) {
    if (!scope.isActive || expectedAccount != IntentUtils.scanAccount()) return
    // A newer switch request or a different current room makes this result stale, so it is
    // dropped.
    if (sourceVersion != LiveRoomsSwitchUtils.requestVersion || sourceRoomId != LiveRoomsSwitchUtils.getZBId()) return

    // A null linkAttr skips the dialog; otherwise linkAttr receives the link and zbId before it is
    // passed in.
    bean.linkAttr?.apply {
        liveUrl = bean.link
        zbId = bean.zbId
        H5TopicInDialog.newInstance(this, topicUrl, bean.zbId).show(fragmentManager, "H5TopicInDialog")
    }
}
