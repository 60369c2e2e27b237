package com.norvovia.flutter.model

import com.vellevik.lib_base.bean.CookieBean

/**
 * The login cookie as Flutter pages read it: the cookie named key carries the user's encrypted id
 * as its value.
 */
data class FlutterCookieBean(
    val id: String,
    val zbId: String,
    val key: String,
    val value: String,
    val encryId: String
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "zbId" to zbId,
        "key" to key,
        "value" to value,
        "encryId" to encryId
    )

    companion object {
        fun from(bean: CookieBean): FlutterCookieBean = FlutterCookieBean(
            id = bean.id.orEmpty(),
            zbId = "",
            key = bean.key.orEmpty(),
            value = bean.encryId.orEmpty(),
            encryId = bean.encryId.orEmpty()
        )
    }
}
