package com.norvovia.bean

/**
 * The live room's site info (Generalize/SiteInfoById): applyId 18 rooms check membership.
 */
data class LiveRoomInfoBean @JvmOverloads constructor(
    val applyId: Int? = null,
    val isMemberShipLevel: Boolean? = null,
)
