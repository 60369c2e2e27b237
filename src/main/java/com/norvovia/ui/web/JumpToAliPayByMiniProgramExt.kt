/*
 * Shows the same fixed not-installed toast as jumpToAliPayByMiniProgram.
 */
package com.norvovia.ui.web

import com.vellevik.lib_base.utils.ToastUtil

fun jumpToAliPayByMiniProgramExt() {
    ToastUtil.showToast("支付宝未安装")
}
