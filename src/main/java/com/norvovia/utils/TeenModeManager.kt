/*
 * Reads and writes the teen-mode flag and password through SPUtils on every access, with no
 * caching. isTopicShow just mirrors the flag, and verifyPassword is an exact string comparison
 * against the stored value.
 */
package com.norvovia.utils

import com.vellevik.lib_base.utils.SPUtils

object TeenModeManager {
    // 青少年模式开启时展示 topic
    val isTopicShow: Boolean
        get() = isTeenModeEnabled

    var isTeenModeEnabled: Boolean
        get() = SPUtils.getBoolean("is_enabled", false)
        set(value) {
            SPUtils.putBoolean("is_enabled", value)
        }

    var password: String
        get() = SPUtils.getString("TeenModePassword", "")
        set(value) {
            SPUtils.putString("TeenModePassword", value)
        }

    fun verifyPassword(inputPassword: String): Boolean {
        return password == inputPassword
    }
}
