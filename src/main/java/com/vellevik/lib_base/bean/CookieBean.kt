package com.vellevik.lib_base.bean

/**
 * The logged-in user's account and cookie data, as the login answer carries it and VzanSPUtils
 * stores and rebuilds it.
 */
data class CookieBean(
    val id: String? = null,
    val nickname: String? = null,
    val headimgurl: String? = null,
    val key: String? = null,
    val domain: String? = null,
    val encryId: String? = null,
    val openid: String? = null,
    var unionid: String? = null,
    val province: String? = null,
    val country: String? = null,
    val city: String? = null,
    val acc_uid: String? = null,
    val appName: String? = null,
    val domainUrl: String? = null,
    val serverUrl: String? = null,
    val phone: String? = null,
    val authorization: String? = null,
    val roles: String? = null,
    val hasAccount: Boolean = false,
    val allowMultiAccount: Boolean? = null,
    val password: String? = null,
    val needChangeUserInfo: Boolean? = null,
)
