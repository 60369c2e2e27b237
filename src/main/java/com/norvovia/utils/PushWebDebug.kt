/*
 * Publishes the saved recent web debug flag to mWebDebugFlow for its collectors.
 */
package com.norvovia.utils

import com.vellevik.lib_base.utils.VzanSPUtils

suspend fun pushWebDebug() {
    LiveRoomsSwitchUtils.mWebDebugFlow.emit(VzanSPUtils.isDebugWebRecent)
}
