/*
 * Answer that keeps only a nullable versionName.
 */
package com.norvovia.bean

data class SiteInfoBean @JvmOverloads constructor(
    val versionName: String? = null,
)
