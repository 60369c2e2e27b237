package com.vellevik.lib_base.base

import android.app.Activity
import androidx.annotation.StringRes
import androidx.core.view.WindowCompat
import config.CaringModeConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App services reached from anywhere: string resources of the Application, the caring-mode
 * configuration and screen adaptation.
 */
object HomeService {

    private val caringModeConfig = MutableStateFlow(CaringModeConfig())

    @JvmStatic
    fun getString(@StringRes resId: Int): String = AppContextHolder2.getContext().getString(resId)

    @JvmStatic
    fun formatString(@StringRes resId: Int, vararg args: Any?): String =
        AppContextHolder2.getContext().getString(resId, *args)

    /**
     * Dark status and navigation bar icons over a light window (true), or light icons (false).
     */
    @JvmStatic
    fun setLightSystemBars(activity: Activity, lightStatusBar: Boolean, lightNavigationBar: Boolean) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        controller.isAppearanceLightStatusBars = lightStatusBar
        controller.isAppearanceLightNavigationBars = lightNavigationBar
    }

    fun configFlow(): StateFlow<CaringModeConfig> = caringModeConfig

    /** Screens are adapted to [app.config.AdaptConfig.Design]. */
    fun isAdaptEnabled(): Boolean = true
}
