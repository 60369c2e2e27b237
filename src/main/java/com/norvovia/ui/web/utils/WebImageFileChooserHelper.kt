/*
 * Runs an image chooser for web content on behalf of a fragment. showChooser checks the requested
 * MIME types and stores the callback. It then asks for camera permission and captures a photo into
 * a FileProvider temp file, shows a two-item dialog, or opens the system content picker directly.
 * The picker and the camera share one result launcher, so onFileChooserResult works out the URIs
 * from clip data, single data or a non-empty temp file. Every path ends in finish, which clears
 * the shared state and invokes the callback once; the pending flag blocks a second launch while a
 * request is in flight.
 */
package com.norvovia.ui.web.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.vellevik.lib_base.utils.LogUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Both launchers are registered in property initializers, so construct this while the fragment can
 * still call registerForActivityResult, before it is started.
 */
class WebImageFileChooserHelper(
    fragment: Fragment
) : DefaultLifecycleObserver {

    /**
     * A weak reference avoids keeping the fragment alive; getFragment also checks that it is still
     * attached.
     */
    private val fragmentRef = WeakReference(fragment)
    /**
     * Both file-picker and camera intents use this launcher, so the result handler has to tell
     * them apart from the returned data.
     */
    private val filePickerLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onFileChooserResult(result) }

    private val cameraPermissionLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> onCameraPermissionResult(granted) }

    /**
     * This is non-null exactly while a request is active. It serves as the busy marker and as the
     * identity the dialog listeners compare against.
     */
    private var onResult: ((Array<Uri>?) -> Unit)? = null
    private var tempUri: Uri? = null
    private var tempFile: File? = null
    private var dialog: AlertDialog? = null
    private var allowMultiple = false
    private var acceptTypes = emptyArray<String>()
    /**
     * This is true between launching a permission or activity request and receiving its result,
     * and it blocks further launches meanwhile.
     */
    private var pending = false

    init {
        fragment.lifecycle.addObserver(this)
    }

    /**
     * Returns false when the accept types are empty or not all images, so the caller can
     * fall back to its own chooser.
     */
    fun showChooser(
        mimeTypes: Array<String>?,
        preferCamera: Boolean,
        multiple: Boolean,
        callback: (Array<Uri>?) -> Unit
    ): Boolean {
        // Entries are split on commas, trimmed, lowercased, and blanks are dropped. For example,
        // ["image/png, image/JPEG", " "] becomes ["image/png", "image/jpeg"].
        val types = mimeTypes.orEmpty()
            .flatMap { it.split(',') }
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
        if (types.isEmpty()) return false
        if (types.any { !it.startsWith("image/") }) return false
        val fragment = getFragment()
        val context = fragment?.context
        // When the helper is busy or the fragment is unusable, the callback gets null at once and
        // the method returns true, so the caller does not also open its own chooser.
        if (onResult != null || pending || context == null) {
            callback(null)
            return true
        }

        onResult = callback
        allowMultiple = multiple
        acceptTypes = types.toTypedArray()
        // The camera is offered only when an accepted type covers JPEG, since the capture writes a
        // .jpg file; ["image/png"] goes straight to the picker.
        if (types.any { it == "image/*" || it == "image/jpeg" || it == "image/jpg" }) {
            if (preferCamera) {
                requestCamera()
                return true
            }
            // Ignore dialog events belonging to a request that has already finished
            dialog = AlertDialog.Builder(context)
                .setItems(arrayOf("拍照", "从手机相册选择")) { _, which ->
                    if (onResult !== callback) return@setItems
                    if (which == 0) requestCamera() else launchFilePicker()
                }
                .setOnCancelListener { if (onResult === callback) cancel() }
                .show()
        } else {
            launchFilePicker()
        }
        return true
    }

    private fun getFragment(): Fragment? {
        val fragment = fragmentRef.get() ?: return null
        val activity = fragment.activity ?: return null
        // The fragment counts as usable only when it is added, has a view, and its activity is
        // neither finishing nor destroyed.
        return if (fragment.isAdded && fragment.view != null && !activity.isFinishing && !activity.isDestroyed) {
            fragment
        } else {
            null
        }
    }

    private fun requestCamera() {
        if (onResult == null || pending) return
        val context = getFragment()?.context
        if (context == null) {
            cancel()
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera()
        } else {
            // pending is set before the launch and reset on failure, which then ends the request
            // with null.
            runCatching {
                pending = true
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }.onFailure { error ->
                pending = false
                LogUtils.i(TAG, "申请相机权限失败：${error.message}")
                cancel()
            }
        }
    }

    private fun onCameraPermissionResult(granted: Boolean) {
        // pending is cleared first so that a request cancelled in the meantime still leaves the
        // helper reusable.
        pending = false
        if (onResult == null) return
        if (granted) {
            launchCamera()
        } else {
            cancel()
        }
    }

    private fun launchFilePicker() {
        if (onResult == null || pending) return
        if (getFragment() == null) {
            cancel()
            return
        }
        runCatching {
            pending = true
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = acceptTypes.singleOrNull() ?: "image/*"
                if (acceptTypes.size > 1) {
                    putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
                }
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            filePickerLauncher.launch(intent)
        }.onFailure { error ->
            pending = false
            LogUtils.i(TAG, "打开相册失败：${error.message}")
            cancel()
        }
    }

    private fun launchCamera() {
        if (onResult == null || pending) return
        val context = getFragment()?.context
        if (context == null) {
            cancel()
            return
        }
        runCatching {
            // The authority below must match the FileProvider that the app declares as packageName
            // plus ".fileprovider", or getUriForFile throws and the request is cancelled.
            val file = File.createTempFile(
                "web_capture_",
                ".jpg",
                context.externalCacheDir
            )
            tempFile = file
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            tempUri = uri
            pending = true
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // Clip data carries the URI so that the read and write grant flags reach the
                // camera app.
                clipData = ClipData.newUri(context.contentResolver, "web_capture", uri)
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
            filePickerLauncher.launch(intent)
        }.onFailure { error ->
            pending = false
            LogUtils.i(TAG, "打开相机失败：${error.message}")
            cancel()
        }
    }

    private fun onFileChooserResult(result: ActivityResult) {
        pending = false
        if (onResult == null) return
        if (getFragment() == null) {
            cancel()
            return
        }
        var uris: Array<Uri>? = null
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            val clipData = intent?.clipData
            val single = intent?.data
            // The camera returns no data; the photo is in the temp file if it was written
            uris = when {
                // Clip data takes precedence over single data, so a multi-select with three items
                // yields three URIs.
                clipData != null -> Array(clipData.itemCount) { index ->
                    clipData.getItemAt(index).uri
                }
                single != null -> arrayOf(single)
                // The temp file counts only when its length is above zero, so a camera that wrote
                // nothing produces null.
                tempFile?.length()?.let { it > 0 } == true -> tempUri?.let { arrayOf(it) }
                else -> null
            }
        }
        finish(uris)
    }

    fun cancel() {
        finish(null)
    }

    private fun finish(uris: Array<Uri>?) {
        // onResult is read and cleared before anything else, so a call from inside the callback
        // sees no active request. The callback runs last, after cleanup. pending is not touched
        // here.
        val callback = onResult
        onResult = null
        // Keep the captured file when it is handed back to the caller
        val uncommittedFile = if (uris?.any { it == tempUri } == true) null else tempFile
        val uncommittedDialog = dialog
        tempUri = null
        tempFile = null
        dialog = null
        allowMultiple = false
        acceptTypes = emptyArray()
        runCatching { uncommittedFile?.delete() }
        runCatching { uncommittedDialog?.dismiss() }
        runCatching { callback?.invoke(uris) }
    }

    /**
     * Cancelling before unregistering gives any waiting callback null. pending is reset at the end
     * because cancel leaves it unchanged.
     */
    fun release() {
        fragmentRef.get()?.lifecycle?.removeObserver(this)
        fragmentRef.clear()
        cancel()
        runCatching { filePickerLauncher.unregister() }
        runCatching { cameraPermissionLauncher.unregister() }
        pending = false
    }

    override fun onDestroy(owner: LifecycleOwner) {
        release()
    }

    private companion object {
        const val TAG = "WebImageFileChooser"
    }
}
