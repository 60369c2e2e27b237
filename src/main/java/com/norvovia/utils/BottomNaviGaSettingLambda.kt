/*
 * Fetches the bottom navigation setting for a zbId: an empty id gives null, an audit build or id
 * "0" gets a setting built with false without any request, and a failed response gives null.
 */
package com.norvovia.utils

import com.vellevik.lib_base.bean.BottomNaviGaSettingBean
import com.norvovia.api.AppManager

internal class BottomNaviGaSettingLambda(
    private val zbId: String
) {
    suspend operator fun invoke(): BottomNaviGaSettingBean? {
        if (zbId.isEmpty()) return null
        if (LiveRoomsSwitchUtils.isAuditVersion() || zbId.isEmpty() || zbId == "0") {
            return BottomNaviGaSettingBean(false)
        }
        val response = AppManager.getBottomNaviGaSetting(zbId)
        if (response.isSuccess) {
            return response.dataBean as BottomNaviGaSettingBean?
        }
        return null
    }
}
