/*
 * Shares only the bean's image URL; other bean fields are ignored.
 */
package com.norvovia.ui.web

import com.vellevik.lib_base.utils.ShareUtils
import com.norvovia.bean.H5ShareImage2WeChatBean

fun shareImage2WeChat(data: H5ShareImage2WeChatBean) {
    ShareUtils.shareImageUrl(data.imageUrl)
}
