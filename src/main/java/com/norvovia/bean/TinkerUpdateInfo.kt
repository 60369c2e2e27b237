package com.norvovia.bean

/**
 * The latest hot-fix patch the server offers: the base build it applies to, its version and where
 * to download it.
 */
data class TinkerUpdateInfo(
    val baseVersion: String? = null,
    val patchVersion: String? = null,
    val patchFileUrl: String? = null
)
