/*
 * Collects the controller's popup state with lifecycle awareness and shows the matching card
 * popup, bottom sheet or dialog. The controller's reset is passed as the dismiss callback.
 */
package com.norvovia.controller

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.norvovia.components.BottomSheet
import com.norvovia.components.ContentPopup
import com.norvovia.components.DialogPanel

@Composable
fun PrivateDomainTrafficHost() {
    val state by PrivateDomainTrafficController.state.collectAsStateWithLifecycle()

    PopupContent(
        state = state,
        onDismiss = PrivateDomainTrafficController::reset,
    )
}

@Composable
fun PopupContent(state: PopupState2, onDismiss: () -> Unit ) {
    // None shows nothing, and each other state hands its payload and onDismiss to one component.
    when (val current = state) {
        PopupState2.None -> Unit
        is PopupState2.ShowAgentCard -> ContentPopup.show(current.card, onDismiss)
        is PopupState2.ShowPrivateDomainTraffic -> BottomSheet.show(current.setting, onDismiss)
        is PopupState2.ShowOfficialAccount -> DialogPanel.show(
            title = current.title,
            picUrl = current.img,
            onDismiss,
        )
    }
}
