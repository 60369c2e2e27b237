package com.norvovia.bean

/**
 * The live room's site module: its https domain, the user's role there and its display settings.
 */
data class SiteInfoModuleBean @JvmOverloads constructor(
    val httpsDomainUrl: String? = null,
    val roleId: String? = null,
    val liveSet: LiveSet? = null,
) {
    /**
     * The room's display settings: enableGray "1" shows the home page in grey.
     */
    data class LiveSet(val enableGray: String? = null)
}
