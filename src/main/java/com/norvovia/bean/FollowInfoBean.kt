package com.norvovia.bean

/**
 * The agent and store the user follows in a live room (customer/getFollowInfo).
 */
data class FollowInfoBean @JvmOverloads constructor(
    val followId: String? = null,
    val followShareId: String? = null,
    val agentId: String? = null,
    val agentName: String? = null,
    val agentCategoryId: String? = null,
    val followStoreId: String? = null,
    val followStoreName: String? = null,
    val followPhone: String? = null,
    val storeAddress: String? = null,
    val storeInfo: StoreInfo? = null,
) {
    data class StoreInfo(val title: String? = null, val address: String? = null, val telephone: String? = null)
}
