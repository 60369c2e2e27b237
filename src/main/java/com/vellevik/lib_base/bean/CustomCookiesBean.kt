package com.vellevik.lib_base.bean

/**
 * One custom cookie an H5 page asks the app to keep.
 */
data class CustomCookiesBean(val key: String, val value: String?)
