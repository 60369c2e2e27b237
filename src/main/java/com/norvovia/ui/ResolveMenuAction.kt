package com.norvovia.ui

import com.norvovia.bean.RemoteMainBottomMenu
import com.norvovia.controller.ControllerAction
import com.norvovia.controller.PrivateDomainTrafficController

private suspend fun RemoteMainBottomMenu.resolveMenuAction(
    room: String,
    domain: String,
    source: String,
): ControllerAction? {
    // Only type "15" resolves from the room alone. Any other value goes through resolveFocusUs
    // with room, domain and source.
    return if (type == "15") {
        PrivateDomainTrafficController.resolveOfficialAccount(room)
    } else {
        PrivateDomainTrafficController.resolveFocusUs(room, domain, source)
    }
}

/**
 * What a bottom action menu (customer service, follow us) does for the room [uid] on the domain
 * [topHost]: a page to open or a popup to show, or null when the room has nothing set.
 */
internal object HomeMenuActionRequester {
    suspend fun loadAction(
        menu: RemoteMainBottomMenu,
        uid: String,
        topHost: String,
        pageUrlKey: String,
    ): ControllerAction? = menu.resolveMenuAction(uid, topHost, pageUrlKey)
}
