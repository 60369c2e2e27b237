package com.norvovia.bean

/**
 * Null means the switch state is unknown, which is different from true or false.
 */
data class BroadcastReminderSwitchBean(
    val appBroadcastReminderSwitch: Boolean? = null, // true 开启 false 关闭
)
