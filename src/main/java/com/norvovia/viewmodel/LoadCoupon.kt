/*
 * Fetches coupon data for a live id when the menu config shows coupons; hidden coupons, thrown
 * errors and unsuccessful responses all yield null.
 */
package com.norvovia.viewmodel

import com.google.gson.JsonElement
import com.norvovia.api.MineManager


/**
 * @InjectedVariables (父 -> 本函数 可见的变量):
 *   liveId: String, menuState: MinePageBuilder.MenuConfig
 */
internal suspend fun loadCoupon(liveId: String, menuState: MinePageBuilder.MenuConfig): JsonElement? {
    if (!menuState.showCoupon) return null
    // Any exception from the request becomes null here instead of propagating.
    val couponResp = runCatching {
        MineManager.getCoupons(
            liveId,
            couponShowType = menuState.couponShowTypes,
        )
    }.getOrNull()
    return couponResp?.takeIf { it.isSuccess }?.dataBean
}
