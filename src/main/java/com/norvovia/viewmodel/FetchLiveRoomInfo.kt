package com.norvovia.viewmodel

import com.norvovia.bean.LiveRoomInfoBean

/**
 * Returns fetchRoomBean's result unchanged. Anything it throws reaches the caller.
 */
internal suspend fun NativeHomeViewModel.fetchLiveRoomInfo(): LiveRoomInfoBean {
    return fetchRoomBean()
}
