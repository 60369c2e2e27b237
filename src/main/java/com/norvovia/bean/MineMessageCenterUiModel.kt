package com.norvovia.bean

/**
 * Whether the message centre counts the custom messages in its unread badge.
 */
data class MineMessageCenterUiModel(
    val customMsgEnabled: Boolean = false,
)
