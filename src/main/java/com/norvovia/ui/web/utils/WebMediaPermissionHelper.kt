/*
 * Shows a consent dialog for each web origin that asks for audio or video capture, then hands the
 * request to WebMediaPermissionCoordinator for the system permission prompt.
 * handlePermissionRequest first checks that the fragment and activity are live and that the origin
 * is http(s) with a host. If that origin has already accepted every requested resource during this
 * helper's lifetime, the dialog is skipped and the request is forwarded at once. Otherwise the
 * dialog is shown: Allow records the resources and forwards the request, while Forbid or cancel
 * denies it. When the fragment's lifecycle is destroyed, everything is released and any pending
 * work is denied.
 */
package com.norvovia.ui.web.utils

import android.Manifest
import android.app.AlertDialog
import android.net.Uri
import android.webkit.PermissionRequest
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.vellevik.lib_base.R
import java.lang.ref.WeakReference

/**
 * 一个 Fragment 只能展示一份 H5 麦克风/相机授权说明弹窗。
 * 通过 [WeakReference] 持有 Fragment，Fragment 销毁时拒绝未完成的请求。
 */
internal class WebMediaPermissionHelper(fragment: Fragment) : DefaultLifecycleObserver {

    /**
     * The weak reference keeps the helper from holding the fragment alive, and release clears it.
     */
    private val fragmentRef = WeakReference(fragment)
    private val coordinator = WebMediaPermissionCoordinator()
    private var dialog: AlertDialog? = null
    /**
     * Set only while the consent dialog is open. The listeners compare it by identity so that
     * callbacks from a dismissed request are ignored.
     */
    private var pendingRequest: Any? = null
    private var pendingDeny: (() -> Unit)? = null
    /**
     * Maps each origin string to the resources the user allowed in the dialog. It lives only in
     * memory and is cleared on release.
     */
    private val grantedPermissions = mutableMapOf<String, MutableSet<String>>()

    init {
        fragment.lifecycle.addObserver(this)
    }

    fun handlePermissionRequest(
        request: Any,
        origin: Uri,
        resources: Array<String>,
        grant: (Array<String>) -> Unit,
        deny: () -> Unit,
        requestPermissions: (List<String>, String, (Boolean) -> Unit) -> Unit
    ): Boolean {
        val mediaResources = resources
            .filter {
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
            }
            .toSet()
        if (mediaResources.isEmpty()) return false
        val fragment = fragmentRef.get()
        val activity = fragment?.activity
        // A dialog that is already pending also leads to denial here, so no more than one dialog
        // is ever shown.
        if (fragment == null || !fragment.isAdded || fragment.view == null || activity == null ||
            activity.isFinishing || activity.isDestroyed || origin.scheme !in setOf("https", "http") ||
            origin.host.isNullOrBlank() || pendingRequest != null
        ) {
            deny()
            return true
        }

        val originKey = origin.toString()
        // Runs when the coordinator actually asks for permission, which can be long after the
        // dialog. If the fragment is no longer live or no description can be loaded, the result is
        // reported as refused.
        fun invokeAfterPermissionIfStillAttached(
            permissions: List<String>,
            complete: (Boolean) -> Unit
        ) {
            val liveFragment = fragmentRef.get()
            val liveActivity = liveFragment?.activity
            val description = describePermissions(permissions)
            if (liveFragment?.isAdded != true || liveFragment.view == null ||
                liveActivity == null || liveActivity.isFinishing || liveActivity.isDestroyed ||
                description == null
            ) {
                complete(false)
            } else {
                requestPermissions(permissions, description, complete)
            }
        }
        // For example, if an origin allowed audio earlier, a request for audio alone skips the
        // dialog. A request for audio and video shows the dialog again because containsAll fails.
        if (grantedPermissions[originKey]?.containsAll(mediaResources) == true) {
            return coordinator.requestPermission(
                request,
                resources,
                grant,
                deny,
                ::invokeAfterPermissionIfStillAttached
            )
        }

        pendingRequest = request
        pendingDeny = deny
        // Two resources give 麦克风和相机 or 相机和麦克风, following the order they have in resources.
        val requestedMedia = mediaResources.joinToString("和") { resource ->
            if (resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE) "麦克风" else "相机"
        }
        val systemPermissions = mediaResources.map { resource ->
            if (resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                Manifest.permission.RECORD_AUDIO
            } else {
                Manifest.permission.CAMERA
            }
        }
        val description = describePermissions(systemPermissions)
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.base_common_permission_description_title)
            .setMessage("$originKey 想要使用您的$requestedMedia\n\n$description")
            .setPositiveButton("允许") { _, _ ->
                if (pendingRequest !== request) return@setPositiveButton
                // Clearing pendingRequest first turns any later tap or cancel on this dialog into
                // a no-op.
                dismissDialog()
                // The resources are stored before the system prompt, so this origin skips the
                // dialog next time even if the system permission is refused.
                grantedPermissions.getOrPut(originKey) { mutableSetOf() }
                    .addAll(mediaResources)
                coordinator.requestPermission(
                    request,
                    resources,
                    grant,
                    deny,
                    ::invokeAfterPermissionIfStillAttached
                )
            }
            .setNegativeButton("禁止") { _, _ ->
                if (pendingRequest !== request) return@setNegativeButton
                dismissDialog()
                deny()
            }
            .setOnCancelListener {
                if (pendingRequest !== request) {
                    return@setOnCancelListener
                }
                dismissDialog()
                deny()
            }
            .show()
        return true
    }

    fun cancelRequest(request: Any) {
        // Neither branch invokes deny; they only drop the dialog or the coordinator's tracking for
        // this request.
        if (pendingRequest === request) dismissDialog()
        coordinator.clearIfCurrent(request)
    }

    fun denyPending() {
        // deny is read before dismissDialog clears it, and it is invoked after the coordinator has
        // denied its own current request.
        val deny = pendingDeny
        dismissDialog()
        coordinator.cancelCurrent()
        runCatching { deny?.invoke() }
    }

    private fun dismissDialog() {
        val dialog = this.dialog
        pendingRequest = null
        pendingDeny = null
        this.dialog = null
        runCatching { dialog?.dismiss() }
    }

    private fun describePermissions(permissions: List<String>): String? {
        // Audio and camera together select the combined text. Any list without RECORD_AUDIO falls
        // through to the camera text.
        val resId = when {
            permissions.contains(Manifest.permission.RECORD_AUDIO) &&
                permissions.contains(Manifest.permission.CAMERA) ->
                com.norvovia.R.string.web_camera_microphone_permission_description

            permissions.contains(Manifest.permission.RECORD_AUDIO) ->
                com.norvovia.R.string.web_microphone_permission_description

            else -> com.norvovia.R.string.web_camera_permission_description
        }
        // Null once the fragment reference has been cleared or collected.
        return fragmentRef.get()?.getString(resId)
    }

    fun release() {
        val fragment = fragmentRef.get()
        // Clearing the reference first means later invokeAfterPermissionIfStillAttached calls
        // report refusal.
        fragmentRef.clear()
        denyPending()
        grantedPermissions.clear()
        // After dispose, the coordinator denies any new media request immediately.
        coordinator.dispose()
        fragment?.lifecycle?.removeObserver(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        release()
    }
}
