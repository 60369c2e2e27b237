/*
 * Holds an optional live id and generalize shop id together.
 */
package com.norvovia.utils

data class NativeVisitRoomInfo(
    val liveId: String?,
    val generalizeShopId: Int?,
)
