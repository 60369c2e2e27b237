/*
 * Shares a link, passing the bean's URL, title, description and thumbnail in that order.
 */
package com.norvovia.ui.web

import com.vellevik.lib_base.utils.ShareUtils
import com.norvovia.bean.H5ShareUrl2WeChatBean

fun shareUrl2WeChat(data: H5ShareUrl2WeChatBean) {
    ShareUtils.shareUrl(data.url, data.title, data.desc, data.thumbUrl)
}
