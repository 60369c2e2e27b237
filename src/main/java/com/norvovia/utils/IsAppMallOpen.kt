/*
 * Requests the mall switch for a zbid and returns its ShopSwitchBean, or null for an empty id or
 * an unsuccessful response.
 */
package com.norvovia.utils

import com.vellevik.lib_base.bean.ShopSwitchBean
import com.norvovia.api.AppManager

/**
 * 商城是否开启
 */
suspend fun isAppMallOpen(zbId: String): ShopSwitchBean? {
    if (zbId.isEmpty()) {
        return null
    }
    val paramsIsAppMall = HashMap<String, String?>().apply {
        put("zbid", zbId)
    }
    // In the audit version the query is sent with zbid "0" and isDemo "1" in place of the real id.
    if (LiveRoomsSwitchUtils.isAuditVersion()) {
        paramsIsAppMall["zbid"] = "0"
        paramsIsAppMall["isDemo"] = "1"
    }
    val mResponse = AppManager.isAppMallOpen(paramsIsAppMall)
    return if (mResponse.isSuccess) {
        mResponse.dataBean
    } else {
        null
    }
}
