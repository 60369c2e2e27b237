/*
 * Defines the one-off UI effects a screen can emit: showing a toast, or opening an H5, agent,
 * scan, Flutter, drama-center or legacy mine page.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.base.mvi.UiEffect

sealed interface NavigationEvent : UiEffect {
    data class ShowToast(val message: String) : NavigationEvent

    data class OpenH5(val url: String) : NavigationEvent

    data class OpenAgent(
        val url: String,
        val encryId: String,
    ) : NavigationEvent

    data object OpenScan : NavigationEvent

    data class OpenFlutter(val url: String) : NavigationEvent

    data class OpenDramaCenterPage(val pageName: String) : NavigationEvent

    data class OpenLegacyMine(val url: String) : NavigationEvent
}
