package com.norvovia.bean

/**
 * The live room's site info (Generalize/SiteInfoById): its id and promotion shop id; applyId 18
 * rooms check membership.
 */
data class LiveRoomInfoBean @JvmOverloads constructor(
    val id: String? = null,
    val generalizeShopId: String? = null,
    val applyId: Int? = null,
    val isMemberShipLevel: Boolean? = null,
)
