/*
 * Publishes the saved web TBS flag to mWebTbsFlow for its collectors.
 */
package com.norvovia.utils

import com.vellevik.lib_base.utils.VzanSPUtils

suspend fun pushTbs() {
    LiveRoomsSwitchUtils.mWebTbsFlow.emit(VzanSPUtils.isWebTbs())
}
