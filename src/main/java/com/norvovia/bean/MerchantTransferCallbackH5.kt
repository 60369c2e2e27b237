/*
 * Nullable merchant transfer callback fields, each defaulting to null so partial payloads still
 * construct.
 */
package com.norvovia.bean

data class MerchantTransferCallbackH5(
    val extMsg: ExtMsgBean? = null,
    val openld: String? = null,
    val businessType: String? = null,
    val errCode: Int? = null
)
