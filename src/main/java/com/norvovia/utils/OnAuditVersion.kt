/*
 * Republishes the saved audit version flag to LiveRoomsSwitchUtils.mAuditVersionFlow for its
 * collectors.
 */
package com.norvovia.utils

import com.vellevik.lib_base.utils.VzanSPUtils

/**
 * 推送已保存的审核版本开关
 * */
suspend fun onAuditVersion() {
    LiveRoomsSwitchUtils.mAuditVersionFlow.emit(VzanSPUtils.isAuditVersion)
}
