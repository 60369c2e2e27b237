package com.norvovia.bean

/**
 * The followed agent and store as the follow page shows them; each part has its own switch.
 */
data class MineHealthFollowInfoUiModel(
    val showAgentInfo: Boolean,
    val agentInfo: String,
    val showAgentPhone: Boolean,
    val agentPhone: String,
    val showStoreInfo: Boolean,
    val storeName: String,
    val storeAddress: String,
)
