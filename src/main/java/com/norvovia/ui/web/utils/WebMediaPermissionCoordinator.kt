/*
 * Keeps at most one pending media permission request at a time. A new request denies the previous
 * one, maps the audio and video resources to Android permissions and asks for them through the
 * supplied callback. The callback's result is applied only if the same request is still current.
 * clearIfCurrent drops a request without denying it, and after dispose every new media request is
 * denied at once.
 */
package com.norvovia.ui.web.utils

import android.Manifest
import android.webkit.PermissionRequest

/**
 * 同一时间只保留一个进行中的 H5 麦克风/相机授权请求，新请求会先拒绝旧请求。
 */
internal class WebMediaPermissionCoordinator {

    private class PendingRequest(
        val request: Any,
        val deny: () -> Unit
    )

    private var current: PendingRequest? = null
    private var disposed = false

    fun requestPermission(
        request: Any,
        resources: Array<String>,
        grant: (Array<String>) -> Unit,
        deny: () -> Unit,
        requestPermissions: (List<String>, (Boolean) -> Unit) -> Unit
    ): Boolean {
        val mediaResources = resources
            .filter {
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
            }
            .distinct()
        // Returning false leaves requests that are not for media to the caller.
        if (mediaResources.isEmpty()) return false

        if (disposed) {
            deny()
            return true
        }
        val previous = current
        // The field is cleared before the old deny runs, and any failure in that deny is swallowed
        // so the new request still goes ahead.
        current = null
        runCatching { previous?.deny?.invoke() }

        val pending = PendingRequest(request = request, deny = deny)
        current = pending
        val permissions = mediaResources.map { resource ->
            if (resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                Manifest.permission.RECORD_AUDIO
            } else {
                Manifest.permission.CAMERA
            }
        }
        runCatching {
            requestPermissions(permissions) { granted ->
                if (current !== pending) return@requestPermissions
                current = null
                if (granted) grant(mediaResources.toTypedArray()) else deny()
            }
        }.onFailure {
            // If requestPermissions throws, the request is denied only when it is still current.
            if (current === pending) {
                current = null
                runCatching { deny() }
            }
        }
        return true
    }

    fun clearIfCurrent(request: Any) {
        if (current?.request === request) current = null
    }

    fun cancelCurrent() {
        val pending = current
        current = null
        runCatching { pending?.deny?.invoke() }
    }

    fun dispose() {
        disposed = true
        cancelCurrent()
    }
}
