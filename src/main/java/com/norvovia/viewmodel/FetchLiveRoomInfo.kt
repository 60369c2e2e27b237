package com.norvovia.viewmodel

import com.norvovia.bean.LiveRoomInfoBean

/**
 * Returns loadLiveRoomInfo's result unchanged. Anything it throws reaches the caller.
 */
internal suspend fun NativeHomeViewModel.fetchLiveRoomInfo(): LiveRoomInfoBean? {
    return loadLiveRoomInfo()
}
