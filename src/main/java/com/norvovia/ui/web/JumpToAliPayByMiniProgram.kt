/*
 * Shows a fixed not-installed toast and opens nothing.
 */
package com.norvovia.ui.web

import com.vellevik.lib_base.utils.ToastUtil

fun jumpToAliPayByMiniProgram() {
    ToastUtil.showToast("支付宝未安装")
}
