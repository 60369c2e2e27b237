/*
 * Exposes two telemetry entry points as static methods for Java callers and forwards them to
 * NetworkRecoveryTelemetry, which is internal to this module.
 */
package com.vellevik.lib_base.network

import kotlin.jvm.JvmStatic

object NetworkRecoveryTelemetryBridge {
    @JvmStatic
    fun markUmengReady() {
        NetworkRecoveryTelemetry.markUmengReady()
    }

    /**
     * Packs the five arguments, in order, into a DirectConnectFallbackEvent.
     */
    @JvmStatic
    fun reportDirectConnectFallback(
        primaryUrl: String,
        fallbackUrl: String,
        originalFailure: Throwable,
        fallbackFailure: Throwable?,
        durationMs: Long
    ) {
        NetworkRecoveryTelemetry.onDirectConnectFallback(
            DirectConnectFallbackEvent(
                primaryUrl,
                fallbackUrl,
                originalFailure,
                fallbackFailure,
                durationMs
            )
        )
    }
}
