/*
 * Collects String emissions and, whatever the title, asks the home view model to refresh the room
 * owner.
 */
package com.norvovia.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class TitleFlowCollector(private val model: HomeViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        onTitleEmitted(value)
    }

    private fun onTitleEmitted(title: String) {
        model.refreshRoomOwner()
    }
}
