/*
 * Holds one build flavor's identity settings and a fixed set of service base URLs as an immutable
 * value, and flattens them into a string-keyed map through toMap. Callers build the config with
 * every field except the two defaulted ones, then either read fields directly or pass the map to
 * code that expects plain keys and values.
 */
package com.norvovia.flutter.model

/**
 * personalDomain and cluster default to empty strings, so a flavor that omits them still produces
 * both keys in toMap, with empty values rather than missing entries.
 */
data class FlutterFlavorConfig(
    val flavorName: String,
    val buildType: String,
    val applicationId: String,
    val versionName: String,
    val debug: Boolean,
    val jpushHost: String,
    val mainApiBaseUrl: String,
    val sliderVerificationUrl: String,
    val feedbackBaseUrl: String,
    val updateBaseUrl: String,
    val liveGatewayBaseUrl: String,
    val authBaseUrl: String,
    val liveApiBaseUrl: String,
    val wechatBaseUrl: String,
    val legacyWebBaseUrl: String,
    val chainBaseUrl: String,
    val shopBaseUrl: String,
    val scrmBaseUrl: String,
    val imBaseUrl: String,
    val imLiveBaseUrl: String,
    val livePlayBaseUrl: String,
    val nativePlayerBaseUrl: String,
    val billBaseUrl: String,
    val liveInterfaceBaseUrl: String,
    val couponMarketingBaseUrl: String,
    val marketingBaseUrl: String,
    val liveGatewayRetryBaseUrl: String,
    val appUA: String,
    val personalDomain: String = "",
    val cluster: String = ""
) {
    /**
     * Each of the 30 properties appears once, keyed by its own name. Values are Strings except
     * debug, which is a Boolean, so the map is typed as Any. mapOf keeps insertion order, so
     * cluster comes second rather than last.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "flavorName" to flavorName,
        "cluster" to cluster,
        "buildType" to buildType,
        "applicationId" to applicationId,
        "versionName" to versionName,
        "debug" to debug,
        "jpushHost" to jpushHost,
        "mainApiBaseUrl" to mainApiBaseUrl,
        "sliderVerificationUrl" to sliderVerificationUrl,
        "feedbackBaseUrl" to feedbackBaseUrl,
        "updateBaseUrl" to updateBaseUrl,
        "liveGatewayBaseUrl" to liveGatewayBaseUrl,
        "authBaseUrl" to authBaseUrl,
        "liveApiBaseUrl" to liveApiBaseUrl,
        "wechatBaseUrl" to wechatBaseUrl,
        "legacyWebBaseUrl" to legacyWebBaseUrl,
        "chainBaseUrl" to chainBaseUrl,
        "shopBaseUrl" to shopBaseUrl,
        "scrmBaseUrl" to scrmBaseUrl,
        "imBaseUrl" to imBaseUrl,
        "imLiveBaseUrl" to imLiveBaseUrl,
        "livePlayBaseUrl" to livePlayBaseUrl,
        "nativePlayerBaseUrl" to nativePlayerBaseUrl,
        "billBaseUrl" to billBaseUrl,
        "liveInterfaceBaseUrl" to liveInterfaceBaseUrl,
        "couponMarketingBaseUrl" to couponMarketingBaseUrl,
        "marketingBaseUrl" to marketingBaseUrl,
        "liveGatewayRetryBaseUrl" to liveGatewayRetryBaseUrl,
        "appUA" to appUA,
        "personalDomain" to personalDomain
    )
}
