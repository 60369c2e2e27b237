package com.norvovia.bean

import com.vellevik.lib_base.bean.CookieBean
import java.io.Serializable

/**
 * The WeChat login answer: the account as CookieBean holds it, newUser for a first login that still
 * has to bind a phone.
 */
data class LoginInfoEntity @JvmOverloads constructor(
    val newUser: Boolean? = null,
    val id: String? = null,
    val nickname: String? = null,
    val headimgurl: String? = null,
    val key: String? = null,
    val encryId: String? = null,
    val openid: String? = null,
    val unionid: String? = null,
    val phone: String? = null,
    val authorization: String? = null,
) : Serializable {
    fun toCookieBean(): CookieBean = CookieBean(
        id = id,
        nickname = nickname,
        headimgurl = headimgurl,
        key = key,
        encryId = encryId,
        openid = openid,
        unionid = unionid,
        phone = phone,
        authorization = authorization,
    )
}
