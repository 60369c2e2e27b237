package com.norvovia.ui.fragment

import androidx.fragment.app.Fragment

/**
 * The second tab of a review build (MainBottomMenu.createReview2Fragment). No menu of this build
 * opens it and nothing tells what it shows, so it is an empty page.
 */
class Review2Fragment : Fragment() {
    companion object {
        fun newInstance() = Review2Fragment()
    }
}
