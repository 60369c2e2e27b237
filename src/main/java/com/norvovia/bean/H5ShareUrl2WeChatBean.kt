package com.norvovia.bean

/**
 * A page's request to share a web page to WeChat: its address, title, description and thumbnail.
 */
data class H5ShareUrl2WeChatBean(
    val url: String = "",
    val title: String? = null,
    val desc: String? = null,
    val thumbUrl: String? = null
)
