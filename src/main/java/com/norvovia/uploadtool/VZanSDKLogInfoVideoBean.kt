/*
 * Holds video player details attached as info to a log record, defaulting to zeros, empty strings,
 * null messages and an empty url list.
 */
package com.norvovia.uploadtool

data class VZanSDKLogInfoVideoBean(
        val width: Int? = 0,
        val height: Int? = 0,
        val stateStr: String? = "",
        val statusInt: Int? = 0,
        val vCodec: String? = "",// 视频编码格式
        val msg: String? = null,
        val msg1: String? = null,
        val msg2: String? = null,
        var url: MutableList<String>? = mutableListOf(),
)
