/*
 * Settings holder whose Int flags default to -1, meaning unset; shouldShowTopScan resolves the
 * scan-tab flag against a caller-supplied fallback.
 */
package com.vellevik.lib_base.bean

data class AppBasicSettingBean @JvmOverloads constructor(
    var loginMethod: Int? = -1,
    val logo: String? = null,
    val splashImage: String? = null,
    var adOpen: Int = -1,
    val adExcludeZbId: String = "",
    var adPlayInterval: Int = -1,
    var topTabSwitchZbOpen: Int = -1,
    var topTabScanOpen: Int = -1,
    val livePageUrlPatterns: List<String>? = null,
    val beList: List<String>? = null,
    val fallbackDomain: String? = null,
    val directConnectDomain: String? = null,
    val domainInterceptWhitelist: List<String>? = null,
) {
    /**
     * A value of -1 falls back to the argument and 1 forces showing. Any other value hides the
     * tab: topTabScanOpen = 0 with isShowTopScan = true returns false.
     */
    fun shouldShowTopScan(isShowTopScan: Boolean): Boolean {
        return when (topTabScanOpen) {
            -1 -> isShowTopScan
            1 -> true
            else -> false
        }
    }
}
