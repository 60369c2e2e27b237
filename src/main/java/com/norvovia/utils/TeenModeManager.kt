package com.norvovia.utils

import com.vellevik.lib_base.utils.SharedPrefsUtils

object TeenModeManager {
    // 青少年模式开启时展示 topic
    val isTopicShow: Boolean
        get() = isTeenModeEnabled

    var isTeenModeEnabled: Boolean
        get() = SharedPrefsUtils.getBoolean("is_enabled", false)
        set(value) {
            SharedPrefsUtils.putBoolean("is_enabled", value)
        }

    var password: String
        get() = SharedPrefsUtils.getString("TeenModePassword", "")
        set(value) {
            SharedPrefsUtils.putString("TeenModePassword", value)
        }

    fun verifyPassword(inputPassword: String): Boolean {
        return password == inputPassword
    }
}
