package com.norvovia.utils

import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.LiveRoomInfoBean

/**
 * App-wide data the native pages share: the signed-in user and the site info of the room last
 * loaded, with the room it belongs to.
 */
object AppDataCenter {

    val userInfo: CookieBean
        get() = VzanSPUtils.getCookieBean() ?: CookieBean()

    @Volatile
    var liveRoomInfo: LiveRoomInfoBean? = null
        private set

    @Volatile
    private var liveRoomInfoZbId: String? = null

    fun saveLiveRoomInfo(zbId: String, info: LiveRoomInfoBean) {
        liveRoomInfoZbId = zbId
        liveRoomInfo = info
    }

    /**
     * The saved site info while it belongs to the current room, else null.
     */
    fun getLiveRoomInfo(): LiveRoomInfoBean? =
        liveRoomInfo?.takeIf { liveRoomInfoZbId == LiveRoomsSwitchUtils.getZBId() }
}
