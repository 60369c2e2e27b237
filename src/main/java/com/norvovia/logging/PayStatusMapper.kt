/*
 * Turns provider status codes and strings into the shared results "success", "cancelled", "failed"
 * and "unknown". combineStatus trusts the SDK code first, then reconciles the two status fields
 * found in the payload.
 */
package com.norvovia.logging

internal object PayStatusMapper {
    fun mapResultStatus(status: String?) =
        when (status) {
            "success" -> "success"
            "cancel" -> "cancelled"
            "fail" -> "failed"
            else -> "unknown"
        }

    fun mapSdkCode(code: Int?) =
        when (code) {
            0 -> "success"
            -2 -> "cancelled"
            null -> "unknown"
            else -> "failed"
        }

    fun combineStatus(sdkCode: Int?, rawStatus: String?, payStatus: Int?, invalidPaymentStatus: Boolean = false): String {
        // A non-zero or null SDK code decides the result alone: -2 gives "cancelled", null gives
        // "unknown" and anything else gives "failed".
        if (sdkCode != 0) return mapSdkCode(sdkCode)
        if (invalidPaymentStatus) return "unknown"
        val rawResult = mapResultStatus(rawStatus)
        val payResult =
            when (payStatus) {
                0 -> "success"
                -1 -> "failed"
                -2 -> "cancelled"
                else -> "unknown"
            }
        // When both fields are present they must agree. For example, "success" with payStatus -1
        // gives "unknown", and so does an unlisted status such as "done" with payStatus 0.
        if (rawStatus != null && payStatus != null && rawResult != payResult) return "unknown"
        // A present rawStatus always wins, even when it is unrecognized. payStatus is used only
        // when rawStatus is null.
        return rawStatus?.let { rawResult } ?: payResult
    }
}
