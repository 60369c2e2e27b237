package com.norvovia.bean

/**
 * The customer-service card a popup shows: who to contact, their phone and the QR code to scan.
 */
data class MineCustomerServiceCardUiModel(
    val title: String = "",
    val description: String = "",
    val name: String = "",
    val phone: String = "",
    val qrCodeUrl: String = "",
)
