package com.norvovia.controller

/**
 * Actions the controller emits: either show a popup or open a URL.
 */
sealed class ControllerAction {
  data class ShowPopupAction(val state: PopupState2) : ControllerAction()
  data class NavigateAction(val url: String) : ControllerAction()
}
