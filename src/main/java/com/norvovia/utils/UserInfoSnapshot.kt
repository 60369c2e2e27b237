package com.norvovia.utils

/**
 * 用户信息快照：id、nickname、phone。
 */
data class UserInfoSnapshot(
    val id: String,
    val nickname: String,
    val phone: String?
)
