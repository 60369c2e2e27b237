/*
 * toMap flattens this data class into plain values for Flutter. The flavour config and the cookie
 * convert through their own toMap, and shopSwitch is cut down to a fixed set of fields.
 * schemaVersion defaults to 2 and debug to false.
 */
package com.norvovia.flutter.model

import com.vellevik.lib_base.bean.ShopSwitchBean

/**
 * The startup payload a Flutter page asks for: app, locale, auth, host, headers, flavour, cookie,
 * room and top-bar settings.
 */
data class FlutterBootstrapContext(
    val schemaVersion: Int = 2,
    val appName: String,
    val source: String,
    val locale: String,
    val accentColor: String,
    val authState: String,
    val domainHost: String,
    val route: String,
    val debug: Boolean = false,
    val headers: Map<String, String>,
    val flavorConfig: FlutterFlavorConfig,
    val cookieBean: FlutterCookieBean?,
    val shopSwitch: ShopSwitchBean?,
    val topNavigation: Map<String, Map<String, Any>>,
    val openDecoration: Boolean
) {
    /**
     * Each key equals its property name; a null cookieBean or shopSwitch is sent as a null value
     * under its key, not left out.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "schemaVersion" to schemaVersion,
        "appName" to appName,
        "source" to source,
        "locale" to locale,
        "accentColor" to accentColor,
        "authState" to authState,
        "domainHost" to domainHost,
        "route" to route,
        "debug" to debug,
        "headers" to headers,
        "flavorConfig" to flavorConfig.toMap(),
        "cookieBean" to cookieBean?.toMap(),
        "shopSwitch" to shopSwitch?.let {
            // Only these seven ShopSwitchBean fields are sent, under the same names.
            mapOf(
                "id" to it.id, "name" to it.name, "logoImg" to it.logoImg, "mallOpen" to it.mallOpen,
                "mallUrl" to it.mallUrl, "shopOpen" to it.shopOpen, "shopUrl" to it.shopUrl
            )
        },
        "topNavigation" to topNavigation,
        "openDecoration" to openDecoration
    )
}
