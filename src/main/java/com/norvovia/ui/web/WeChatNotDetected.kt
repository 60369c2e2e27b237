package com.norvovia.ui.web

import com.vellevik.lib_base.utils.ToastUtil

/**
 * Tells the user that WeChat is not installed.
 */
suspend fun weChatNotDetected() {
    // This only shows the message; it does no detection itself.
    ToastUtil.showToast("没有检测到安装微信")
}
