/*
 * Extension wrapper that forwards to the helper's onInitialRoomLoadFailed handler.
 */
package com.norvovia.ui

private fun HomeBottomMenuHelper.invokeOnInitialRoomLoadFailed() {
    onInitialRoomLoadFailed()
}
