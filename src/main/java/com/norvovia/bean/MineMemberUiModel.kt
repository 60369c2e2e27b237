package com.norvovia.bean

/**
 * The member card: level title and dates for a member, the tips towards the next level and the
 * member pages.
 */
data class MineMemberUiModel(
    val isMember: Boolean,
    val title: String,
    val subTitle: String,
    val expirationTime: String,
    val createTime: String,
    val levelTips: List<String>,
    val expanded: Boolean,
    val centerDestination: MineDestination,
    val privilegeDestination: MineDestination,
    val privilegeName: String?,
    val privilegeStyle: String?,
)
