package com.norvovia.flutter.navigation

import android.app.Activity

/**
 * Closes the Flutter host screen when its page asks to close.
 */
class FlutterHostBridgeCallback(private val activity: Activity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
