/*
 * Collects Boolean emissions and, whatever the value, asks the home view model to refresh the room
 * owner.
 */
package com.norvovia.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class FlagFlowCollector(private val model: HomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        onFlagEmitted(value)
    }

    private fun onFlagEmitted(flag: Boolean) {
        model.refreshRoomOwner()
    }
}
