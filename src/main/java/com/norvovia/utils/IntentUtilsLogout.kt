/*
 * Opens the guidance activity, then has ActivityStackManager finish all activities except
 * GuidanceActivity.
 */
package com.norvovia.utils

import android.app.Activity
import com.vellevik.lib_base.utils.ActivityStackManager
import com.norvovia.ui.login.GuidanceActivity

/**
 * 响应登出事件：跳转到登录引导页
 */
internal suspend fun logoutToGuidance(activity: Activity) {
    IntentUtils.startGuidanceActivity(activity)
    ActivityStackManager.finishAllExcept(GuidanceActivity::class.java)
}
