package com.vellevik.lib_base.bean

/**
 * An H5 page's request to "add" or "delete" custom cookies.
 */
data class CustomCookiesRequest(val type: String, val customCookies: List<CustomCookiesBean>)
