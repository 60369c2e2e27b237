package com.norvovia.viewmodel

import com.vellevik.lib_base.base.mvi.UiIntent
import com.norvovia.bean.MineDestination

/**
 * What the "mine" page asks of NativeMineViewModel: reload, report its visibility, or open one of
 * its entries.
 */
sealed interface MineIntent : UiIntent {
    data object Refresh : MineIntent

    data class VisibleChanged(val visible: Boolean) : MineIntent

    data class Open(val destination: MineDestination) : MineIntent
}
