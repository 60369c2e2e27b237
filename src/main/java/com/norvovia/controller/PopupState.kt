/*
 * A popup is either hidden or shown with a title and an image.
 */
package com.norvovia.controller

sealed class PopupState {
    object Hidden : PopupState()


    data class Shown(val title: String, val img: String) : PopupState()
}
