package com.vellevik.lib_base.base

import androidx.annotation.StringRes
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

    fun configFlow(): StateFlow<CaringModeConfig> = caringModeConfig

    /** Screens are adapted to [app.config.AdaptConfig.Design]. */
    fun isAdaptEnabled(): Boolean = true
}
