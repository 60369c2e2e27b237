package com.norvovia.bean

/**
 * The bound-store card: hasFollowBinding when the user follows an agent, and that store's info.
 */
data class MineStoreBindCardUiModel(
    val hasFollowBinding: Boolean,
    val storeInfo: MineStoreInfoUiModel = MineStoreInfoUiModel(),
)
