package com.norvovia.bean

/**
 * The live room's site module: its https domain and the user's role there.
 */
data class SiteInfoModuleBean @JvmOverloads constructor(
    val httpsDomainUrl: String? = null,
    val roleId: String? = null,
)
