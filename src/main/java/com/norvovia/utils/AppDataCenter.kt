package com.norvovia.utils

import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.LiveRoomInfoBean
import java.util.concurrent.ConcurrentHashMap

/**
 * What the native pages share in memory: the room information loaded for each room, and the
 * signed-in user.
 */
object AppDataCenter {

    private val liveRoomInfos = ConcurrentHashMap<String, LiveRoomInfoBean>()

    /** The room information loaded for the current room, or null before it is loaded. */
    val liveRoomInfo: LiveRoomInfoBean?
        get() = liveRoomInfos[LiveRoomsSwitchUtils.getZBId()]

    fun saveLiveRoomInfo(zbId: String, info: LiveRoomInfoBean) {
        liveRoomInfos[zbId] = info
    }

    /** The signed-in user's login data; empty fields when signed out. */
    val userInfo: CookieBean
        get() = VzanSPUtils.getCookieBean() ?: CookieBean()
}
