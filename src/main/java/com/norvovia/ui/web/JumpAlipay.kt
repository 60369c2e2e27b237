/*
 * Shows a fixed toast message and starts no payment flow itself.
 */
package com.norvovia.ui.web

import com.vellevik.lib_base.utils.ToastUtil

fun jumpAlipay() {
    ToastUtil.showToast("跳转拉卡拉支付宝小程序支付")
}
