package com.norvovia.utils

import android.app.Activity
import android.widget.FrameLayout

/**
 * The Pangle (CSJ) splash ad. The Pangle SDK in this build (a stand-in) serves no splash ads, so
 * loading ends at once as a dismissed ad would.
 */
object CSJSplashAdUtils {
    fun loadSplashAd(activity: Activity, container: FrameLayout, onDismiss: () -> Unit) {
        onDismiss()
    }
}
