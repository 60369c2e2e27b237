package com.norvovia.bean

/**
 * The head of the "mine" page: the user, the room, the switches from the menu config and the
 * destinations of its fixed entries.
 */
data class MineOverviewUiModel(
    val liveTitle: String,
    val liveId: String,
    val themeColor: String,
    val avatarUrl: String,
    val displayName: String,
    val userId: String,
    val showAvatar: Boolean,
    val showNickname: Boolean,
    val showUserId: Boolean,
    val showNonFollowContent: Boolean,
    val showPersonCenter: Boolean,
    val showChangeAccount: Boolean,
    val showMessageRedDot: Boolean,
    val showFollowInfo: Boolean,
    val isPlatformMode: Boolean,
    val platformTitle: String,
    val headerTitle: String,
    val headerCodeUrl: String,
    val likeNum: Int,
    val collectNum: Int,
    val unreadBadgeText: String?,
    val messageCenter: MineMessageCenterUiModel,
    val followInfo: MineHealthFollowInfoUiModel?,
    val storeBindCard: MineStoreBindCardUiModel?,
    val homeUrl: MineDestination,
    val watchedUrl: MineDestination,
    val notificationUrl: MineDestination,
    val messageCenterUrl: MineDestination,
    val personInfoUrl: MineDestination,
    val personCenterUrl: MineDestination,
    val switchAccountUrl: MineDestination,
    val quickEntries: List<MineQuickEntryUiModel>,
    val codeEntries: List<MineCodeEntryUiModel>,
    val member: MineMemberUiModel?,
)
