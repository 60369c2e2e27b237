package com.norvovia.bean

/**
 * 首页二维码扫码结果中的地区
 * */
data class ScanHomeQrCodeBean(
    val region: String? = null
)
