package com.vellevik.lib_base.base

import android.app.Activity
import androidx.core.view.WindowCompat

/**
 * Lays an activity out behind transparent system bars, with dark or light bar icons.
 */
object SystemBarUtils {
    @JvmStatic
    fun setupSystemBars(activity: Activity, lightStatusBar: Boolean, lightNavigationBar: Boolean) {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = lightStatusBar
            isAppearanceLightNavigationBars = lightNavigationBar
        }
    }
}
