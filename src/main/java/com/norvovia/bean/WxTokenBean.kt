/*
 * Holds a token, its expiry as a string and two user ids, all nullable.
 */
package com.norvovia.bean

data class WxTokenBean(
    val token: String?,
    val tokenExpires: String?,
    val vzUserId: String?,
    val encUserid: String?
)
