package com.norvovia.bean

/**
 * A page's request to share an image to WeChat: the image's address.
 */
data class H5ShareImage2WeChatBean(val imageUrl: String = "")
