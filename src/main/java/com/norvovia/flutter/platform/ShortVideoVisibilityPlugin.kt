package com.norvovia.flutter.platform

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Tells a Flutter page whether its short-video feed is on screen, so it can pause playback when
 * the page is covered or its tab is hidden.
 */
class ShortVideoVisibilityPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null
    private var visible: Boolean? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.norvovia.customapp/short_video_visibility")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = null
    }

    /** Sends only changes of visibility. */
    fun setVisible(visible: Boolean) {
        if (this.visible == visible) return
        this.visible = visible
        channel?.invokeMethod("setVisible", mapOf("visible" to visible))
    }
}
