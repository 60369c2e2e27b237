/*
 * Builds the top-bar action config for the two root routes, /home and /personal, as a map of
 * action name to visibility and position. Any other route yields an empty map.
 */
package com.norvovia.flutter.navigation

/**
 * 为 Flutter 的两个根页面（/home、/personal）生成顶栏配置。
 */
object FlutterTopNavigationConfigFactory {

    /**
     * 生成只暴露两个根页面 TopBar 所需动作的类型化配置。
     */
    fun create(
        route: String = "",
        canScan: Boolean = false,
        hasAuthorizedShop: Boolean = false,
        isLoggedIn: Boolean = false,
        multiLiveRoomFlag: Int = -1,
        showSettings: Boolean = true,
        isShowScanIconFlag: Int = -1
    ): Map<String, Map<String, Any>> {
        // Drops query and fragment, e.g. "/personal?tab=1#x" becomes "/personal".
        val normalizedRoute = route.substringBefore('?').substringBefore('#')
        val isRootRoute = normalizedRoute in setOf("/home", "/personal")
        if (!isRootRoute) return emptyMap()

        // Not logged in and flag 1, or flag -1 with an authorized shop; e.g. false, -1, true makes
        // it visible.
        val switchRoomVisible =
            !isLoggedIn && (multiLiveRoomFlag == 1 || (multiLiveRoomFlag == -1 && hasAuthorizedShop))
        return mapOf(
            "scan" to mapOf(
                "visible" to (isShowScanIconFlag == 1 ||
                    (isShowScanIconFlag == -1 && canScan)),
                "position" to "right"
            ),
            "switchRoom" to mapOf(
                "visible" to if (multiLiveRoomFlag == 0) false else switchRoomVisible,
                "position" to "right"
            ),
            "settings" to mapOf(
                "visible" to (normalizedRoute == "/personal" || showSettings),
                "position" to "right"
            )
        )
    }
}
