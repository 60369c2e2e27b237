/*
 * Rebuilds the bottom menu from each emitted live room info, calling updateBottomMenu with true as
 * its second argument.
 */
package com.norvovia.ui

import com.norvovia.bean.MainLiveRoomInfo
import kotlinx.coroutines.flow.FlowCollector

private class RoomInfoCollector(
    private val helper: HomeBottomMenuHelper,
) : FlowCollector<MainLiveRoomInfo> {
    override suspend fun emit(value: MainLiveRoomInfo) {
        helper.updateBottomMenu(value, true)
    }
}
