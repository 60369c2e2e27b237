/*
 * Two controller outcomes: show a popup state, or navigate.
 */
package com.norvovia.controller

sealed class ControllerAction {
  data class ShowPopup(val state: PopupState2) : ControllerAction()
  data class Navigate(val url: String) : ControllerAction()
}
