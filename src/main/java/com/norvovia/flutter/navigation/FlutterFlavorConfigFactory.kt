/*
 * Builds the flavor configuration passed to Flutter. Every value is a fixed literal except two: an
 * API path built by appending "/home" to a base host, and an app domain read from the current live
 * room with a fixed fallback.
 */
package com.norvovia.flutter.navigation

import com.norvovia.flutter.model.FlutterFlavorConfig
import com.norvovia.utils.LiveRoomsSwitchUtils

object FlutterFlavorConfigFactory {

    fun create(): FlutterFlavorConfig {
        // Any trailing slash is stripped so the appended path below never gets a double slash.
        val zanliveHost = "https://live-cptapi.partner.example".removeSuffix("/")
        val zanliveFullApi = if (zanliveHost.endsWith("/home")) zanliveHost else "$zanliveHost/home"
        // A null or blank domain from the live room switches to the fixed default.
        val appCode = LiveRoomsSwitchUtils.getDomainUrl().orEmpty().ifBlank { "https://wx.partner.example" }
        // Positional arguments; their order must match the FlutterFlavorConfig constructor.
        return FlutterFlavorConfig(
            "partnerProd",
            "release",
            "com.example.partner",
            "26.11.19",
            false,
            "prod_",
            "https://liveapi.partner.example",
            "https://live.partner.example/guide_pages/live_pages/slidingBlock/index.html?app=vendorlive&phone=",
            "https://wx.vendor.example",
            "https://upgrade.partner.example",
            "https://live-gw.partner.example",
            "https://liveauth.partner.example",
            "https://live-liveapi.partner.example",
            "https://wx.partner.example",
            "https://wx.partner.example",
            "https://live-cptapi.partner.example",
            "https://shop.partner.example",
            "https://scrm.partner.example",
            "https://imasstapi.partner.example",
            "https://live-gw.partner.example",
            "https://live-play.partner.example",
            "https://live-play.partner.example",
            "https://bill.partner.example",
            "https://live-interface.partner.example",
            "https://live-cptapi.partner.example/yxapi",
            zanliveFullApi,
            "https://ypgw.partner.example",
            "partnerApp",
            appCode,
            "2",
        )
    }
}
