/*
 * Mutable, nullable merchant settings for technical-support title and image with default
 * counterparts, plus a favorite flag; every argument is required.
 */
package com.norvovia.bean

data class MerchantMiniConfig(
    var defaultTechnicalSupportImgUrl: String?,
    var defaultTechnicalSupportTitle: String?,
    var favorite: Boolean?,
    var technicalSupportImgUrl: String?,
    var technicalSupportShow: Int?,
    var technicalSupportTitle: String?,
)
