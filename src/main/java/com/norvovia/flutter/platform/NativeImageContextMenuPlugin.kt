/*
 * register installs a handler on one method channel of the given engine, and only
 * showImageContextMenu is answered. The call needs a non-blank "url" argument and a current
 * activity from ActivityStackManager. It then shows a one-item AlertDialog whose item puts the URL
 * on the clipboard as plain text.
 */
package com.norvovia.flutter.platform

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.vellevik.lib_base.utils.ActivityStackManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * A long-pressed image on a Flutter page gets a native menu offering to copy its address.
 */
object NativeImageContextMenuPlugin {
    private const val CHANNEL_NAME = "com.norvovia.customapp/image_context_menu"

    fun register(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
            if (call.method != "showImageContextMenu") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            val url = call.argument<String>("url")
            val activity = ActivityStackManager.currentActivity()
            if (url.isNullOrBlank() || activity == null) {
                // false tells Flutter no menu was shown: the URL was missing or blank, or there
                // was no activity.
                result.success(false)
                return@setMethodCallHandler
            }
            AlertDialog.Builder(activity)
                .setItems(arrayOf("复制图片链接")) { _, _ ->
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The copied clip is labelled "image" and holds the URL as plain text.
                    clipboard.setPrimaryClip(ClipData.newPlainText("image", url))
                }
                .show()
            // true is sent once the menu is shown, before the user picks the item or closes the
            // menu, so it does not mean anything was copied.
            result.success(true)
        }
    }
}
