/*
 * Declares UiEffect values, despite the Intent name, for URL navigation, starting a scan by
 * region, opening a URL with an optional encryId, opening an H5 page, or showing a toast.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.base.mvi.UiEffect

sealed interface SettingsIntent : UiEffect {
    data class NavigateToSettings(val url: String) : SettingsIntent
    data class StartScan(val region: String) : SettingsIntent
    data class OpenAgent(val url: String, val encryId: String?) : SettingsIntent
    data class ShowToast(val msg: String) : SettingsIntent
    data class OpenH5(val url: String) : SettingsIntent
}
