/*
 * Turns a WebView file-chooser request, from either the platform WebView or the
 * com.tencent.smtt.sdk WebView, into a native camera, in-app picture selector or system chooser
 * flow, and hands the checked URIs back to the page's ValueCallback. showFileChooser stores the
 * callback, params, WebView and the fragment's view lifecycleScope; dispatchFileChooser then reads
 * tokens such as image/v1, video/v1, count_N, size_N and capture_N from the accept types to pick a
 * path. Selector results arrive through forResult, while system chooser and camera results return
 * through fileChooserLauncher and pendingCallback; both feed returnResult, which checks type,
 * count and size on the IO dispatcher. Only one request is current at a time, and isCallbackValid
 * gates every asynchronous step so that a replaced or stale request is dropped.
 */
package com.norvovia.ui.web.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.luck.picture.lib.entity.LocalMedia
import com.tencent.smtt.sdk.WebChromeClient
import com.vellevik.lib_base.base.NormalActivity
import com.vellevik.lib_base.camera.CameraFragment
import com.vellevik.lib_base.picture_selector_utils.GlidePictureLoader
import com.vellevik.lib_base.picture_selector_utils.ImageFileCompressEngine
import com.vellevik.lib_base.picture_selector_utils.MediaTypeUtils
import com.vellevik.lib_base.picture_selector_utils.UriToFileTransformEngine
import com.vellevik.lib_base.picture_selector_utils.VideoThumbnailEngine
import com.vellevik.lib_base.picture_selector_utils.FileUtils
import com.vellevik.lib_base.picture_selector_utils.getDefaultStyle
import com.vellevik.lib_base.picture_selector_utils.startSelectorFromFragment
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.luck.picture.lib.config.SelectorConfig
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import permission.MediaPermissions
import permission.PermissionMessage
import java.io.File
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The fragment is held only weakly, but the constructor registers both the lifecycle observer and
 * the activity-result launcher on it. AndroidX requires registerForActivityResult to run before
 * the fragment is STARTED, so the helper has to be created early, for example as a fragment field
 * or in onCreate.
 */
class H5FileChooserHelper(
    fragment: Fragment,
) : DefaultLifecycleObserver {

    /**
     * These tokens are matched as substrings of each accept type after splitting on commas. For
     * example, "image/v1_count_3_size_5" selects images with count 3 and size 5, and
     * "video/v1_capture_20" opens the camera with duration 20.
     */
    companion object {
        const val VERSION = "v1"
        const val COUNT_PARAM = "count"
        const val SIZE_PARAM = "size"
        const val CAPTURE_PARAM = "capture"

        /**
         * Size limits are in megabytes because every check multiplies them by 1024 * 1024. A video
         * defaults to 100 MB.
         */
        const val DEFAULT_VIDEO_SIZE = 100

        /**
         * Images default to 10 MB. This value is passed explicitly wherever an image size is
         * parsed, because parseSize otherwise falls back to the video default.
         */
        const val DEFAULT_IMAGE_SIZE = 10

        /**
         * Per-type count used when count_N is missing, zero or unparsable.
         */
        const val DEFAULT_COUNT = 9

        /**
         * Capture duration used when capture_N is missing, zero or unparsable; it is passed to the
         * camera page unchanged, apart from the cap in parseCaptureDuration.
         */
        const val DEFAULT_DURATION = 15

        const val TAG = "H5FileChooserHelper ==>"
    }

    // 持有外部页面的 Fragment，用于获取权限、拉起文件选择页面等操作
    private val fragmentRef = WeakReference(fragment)

    /**
     * Observing the fragment lets onDestroy send null to an unanswered callback, so the page is
     * not left waiting after the fragment goes away.
     */
    init {
        (fragment as LifecycleOwner).lifecycle.addObserver(this)
    }

    // 以弱引用持有发起选择的 WebView，用于校验回调是否仍然有效
    private var webViewRef : WeakReference<Any?>? = null

    // H5页面选择文件回调
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    // 文件选择相关参数
    private var fileChooserParams: Any? = null

    // 发起请求时页面视图的协程作用域，用于校验回调时机
    private var coroutineScope: CoroutineScope? = null

    // 用于拉起系统文件选择页面或拍摄页面
    private val fileChooserLauncher: ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // Both the system chooser and the camera page report back here, so the launcher itself
            // does not record which of the two it launched.
            handleActivityResult(it)
        }

    // 正在等待页面返回结果的回调
    private var pendingCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Entry point for the platform WebChromeClient.onShowFileChooser. Returning true means the
     * callback will be answered later, while false hands the request back to the WebView's default
     * handling.
     */
    fun showFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: android.webkit.WebChromeClient.FileChooserParams?
    ): Boolean {
        // The new request's state is stored before the old callback is told null, so anything the
        // old callback triggers sees the new request as current.
        val oldCallback = this.filePathCallback
        webViewRef = WeakReference(webView)
        this.filePathCallback = filePathCallback
        this.fileChooserParams = fileChooserParams
        // This is null when the fragment has no view; the select paths then return false. The same
        // scope is later compared in isCallbackValid to detect a recreated view.
        coroutineScope = fragmentRef.get()?.viewLifecycleOwnerLiveData?.value?.lifecycleScope

        // 旧的回调返回空结果
        runCatching { oldCallback?.onReceiveValue(null) }

        // 处理旧回调期间当前回调可能已被替换，此时不再继续处理
        if (this.filePathCallback != filePathCallback) return true

        // By this point the new callback is still current, so the accept types decide which flow
        // runs.
        return dispatchFileChooser()
    }

    /**
     * Same sequence as showFileChooser, but for the com.tencent.smtt.sdk WebView and its
     * FileChooserParams type. createChooserIntent and getChooserParams accept either params type.
     */
    fun showFileChooser2(
        webView: com.tencent.smtt.sdk.WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        val oldCallback = this.filePathCallback
        webViewRef = WeakReference(webView)
        this.filePathCallback = filePathCallback
        this.fileChooserParams = fileChooserParams
        coroutineScope = fragmentRef.get()?.viewLifecycleOwnerLiveData?.value?.lifecycleScope

        // 旧的回调返回空结果
        runCatching { oldCallback?.onReceiveValue(null) }

        // 处理旧回调期间当前回调可能已被替换，此时不再继续处理
        if (this.filePathCallback != filePathCallback) return true

        return dispatchFileChooser()
    }

    /**
     * Public cancel that answers the current callback with null and clears the request state. It
     * does nothing if no request is open.
     */
    fun cancelFileChooser() {
        cancelCallback()
    }

    /**
     * Handles results from both the system chooser and the camera page that were launched with
     * fileChooserLauncher.
     */
    private fun handleActivityResult(result: ActivityResult) {
        LogUtils.debug(TAG, "resultCode = ${result.resultCode} data = ${result.data}")
        val pendingCallback = this.pendingCallback
        // pendingCallback is cleared before validation so that a later launch is not blocked, even
        // when this result is discarded.
        this.pendingCallback = null
        // isCallbackValid already sends null to the callback when it fails while still current, so
        // the method only needs to return here.
        if (!isCallbackValid(pendingCallback)) {
            return
        }
        // RESULT_OK passes the returned Intent on, where ClipData or the data URI is read. Any
        // other code, including the user backing out, cancels the request.
        if (result.resultCode == Activity.RESULT_OK) {
            returnResult(result.data, null, pendingCallback)
        } else {
            cancelCallback(pendingCallback)
        }
    }

    /**
     * Acts only on the callback that is still current. A replaced callback was already told null
     * in showFileChooser and is not called a second time. The state is cleared before
     * onReceiveValue, so a new showFileChooser made from inside that call keeps its fresh state.
     */
    private fun cancelCallback(
        callback: ValueCallback<Array<Uri>>? = this.filePathCallback,
    ) {
        // The log shows the current callback, not the argument passed in.
        LogUtils.debug(TAG, "mFilePathCallback = ${filePathCallback?.hashCode()}")
        if (callback != null && this.filePathCallback == callback) {
            this.filePathCallback = null
            this.fileChooserParams = null
            this.coroutineScope = null
            this.webViewRef = null
            runCatching { callback.onReceiveValue(null) }
        }
    }

    // Fragment销毁时，如果回调未处理，则取消该回调
    override fun onDestroy(owner: LifecycleOwner) {
        // Uses the default argument, the current filePathCallback, so an unanswered request
        // receives null.
        cancelCallback()
        pendingCallback = null
        webViewRef = null
        fileChooserParams = null
        // Removing the observer releases the helper from the fragment's lifecycle once it is
        // destroyed.
        fragmentRef.get()?.lifecycle?.removeObserver(this)
        super.onDestroy(owner)
    }

    /**
     * Chooses the flow and returns the value that onShowFileChooser should report. false means
     * nothing was started and the callback was dropped without being called.
     */
    private fun dispatchFileChooser(): Boolean {
        // Each accept type may hold several comma-separated entries. For example,
        // ["image/v1_count_3, video/v1_size_50"] becomes "image/v1_count_3" and "video/v1_size_50"
        // after splitting and trimming.
        val acceptTypesArray = getChooserParams()?.first
            ?.flatMap { it.split(',') }?.map { it.trim() }?.toTypedArray()
            ?: emptyArray()
        // An image entry counts only if it also carries count_N, so a bare "image/v1" is not a
        // match.
        val isSelectImage = acceptTypesArray.any { it.contains("image/$VERSION") && it.contains(COUNT_PARAM) }
        // A video entry counts with either count_N or size_N, which means a video entry carrying
        // capture_N together with count_N also sets this flag.
        val isSelectVideo = acceptTypesArray.any { it.contains("video/$VERSION") && (it.contains(COUNT_PARAM) || it.contains(SIZE_PARAM)) }
        // Camera capture needs a video/v1 entry with capture_N. It is checked first in the when
        // below, so it wins over any picker flag set by the same entry.
        val isOpenCamera = acceptTypesArray.any { it.contains("video/$VERSION") && it.contains(CAPTURE_PARAM) }
        LogUtils.debug(TAG, "acceptTypes = ${acceptTypesArray.joinToString(separator = "") { "$it " }}")

        val callback = filePathCallback
        // No recognised token, or no callback to answer, gives false to the WebView. The state is
        // cleared without calling the callback, because the WebView keeps ownership of it.
        if ((isOpenCamera.not() && isSelectVideo.not() && isSelectImage.not()) || callback == null) {
            filePathCallback = null
            fileChooserParams = null
            coroutineScope = null
            webViewRef = null
            return false
        }

        // When validation fails, isCallbackValid has already sent null. Returning true tells the
        // WebView the callback was handled.
        if (!isCallbackValid(callback)) return true

        // With the example above, isSelectImage and isSelectVideo are both true and isOpenCamera
        // is false, so selectVideoAndImage runs.
        val result = runCatching {
            when {
                isOpenCamera -> openCamera(acceptTypesArray)
                isSelectImage && isSelectVideo -> selectVideoAndImage(acceptTypesArray)
                isSelectVideo -> selectVideo(acceptTypesArray)
                isSelectImage -> selectImage(acceptTypesArray)
                else -> false
            }
        }.getOrElse { ex ->
            LogUtils.error(TAG, "打开文件选择器失败：${ex.message}")
            // A throw while starting any flow answers the page with null. true is still returned
            // because the callback has been used.
            cancelCallback(callback)
            return true
        }

        // A false result comes from a missing fragment, callback, scope or activity. The state is
        // cleared without calling the callback so that returning false stays consistent, and this
        // only happens if no newer request has taken over.
        if (!result && filePathCallback == callback) {
            filePathCallback = null
            fileChooserParams = null
            coroutineScope = null
            webViewRef = null
        }
        return result
    }

    /**
     * Builds the WebView's own chooser intent from whichever params type was stored. It yields
     * null for an unknown type or if createIntent throws.
     */
    private fun createChooserIntent(): Intent? {
        LogUtils.debug(TAG, "mFileChooserParams = ${fileChooserParams}")
        return runCatching {
            when (val params = fileChooserParams) {
                is WebChromeClient.FileChooserParams -> params.createIntent()
                is android.webkit.WebChromeClient.FileChooserParams -> params.createIntent()
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Normalises both params types into accept types, capture flag and mode; the shown callers
     * read only the accept types.
     */
    private fun getChooserParams(): Triple<Array<String>?, Boolean, Int>? {
        LogUtils.debug(TAG, "mFileChooserParams = ${fileChooserParams}")
        return when (val params = fileChooserParams) {
            is WebChromeClient.FileChooserParams -> Triple(params.acceptTypes, params.isCaptureEnabled, params.mode)
            is android.webkit.WebChromeClient.FileChooserParams -> Triple(params.acceptTypes, params.isCaptureEnabled, params.mode)
            else -> null
        }
    }

    /**
     * The image-only flow. It returns true as soon as the coroutine is launched, and the callback
     * is answered later from the selector, the chooser result or a cancel.
     */
    private fun selectImage(acceptParams: Array<String>): Boolean {
        val selectImageParams = acceptParams.firstOrNull { it.contains("image/$VERSION") } ?: ""
        val selectImageCount = parseCount(selectImageParams)
        // The image default of 10 MB is passed explicitly, unlike selectVideo, which relies on the
        // video default.
        val selectImageSize = parseSize(selectImageParams, DEFAULT_IMAGE_SIZE)
        LogUtils.debug(TAG, "count = $selectImageCount size = $selectImageSize")
        val fragment = fragmentRef.get() ?: return false
        val callback = filePathCallback ?: return false
        // The intent is built up front but is used only as the fallback when media permission is
        // not granted.
        val chooserIntent = createChooserIntent()
        val scope = coroutineScope ?: return false
        // Running in the view's lifecycleScope cancels the permission wait if the view is
        // destroyed, because requestMediaPermission suspends cancellably.
        scope.launch {
            val hasMediaPermission = requestMediaPermission()
            // The user may take a while on the permission dialog, so the request is checked again
            // before any UI is opened.
            if (!isCallbackValid(callback)) return@launch
            // 各操作独立捕获处理错误，以避免异常导致回调未正常执行
            runCatching {
                // With permission granted, the in-app selector opens and enforces count and size
                // while the user picks. Type 1 means images only.
                if (hasMediaPermission) {
                    openPictureSelector(
                        fragment = fragment,
                        selectFileType = 1,
                        videoLimit = selectImageCount,
                        imageLimit = selectImageCount,
                        videoSizeLimit = selectImageSize,
                        imageSizeLimit = selectImageSize,
                    )
                    return@launch
                }
                // Only one activity launch can be outstanding, since handleActivityResult reads a
                // single pendingCallback. A second launch, or a missing intent, cancels this
                // request.
                if (pendingCallback != null || chooserIntent == null) {
                    cancelCallback(callback)
                    return@launch
                }
                // pendingCallback has to be set before launch so that the result handler can match
                // the result to this callback.
                pendingCallback = callback
                fileChooserLauncher.launch(chooserIntent.apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*"))
                    // The system chooser does not enforce count itself, so returnResult checks it
                    // afterwards. For example, count_1 allows single selection only.
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, selectImageCount > 1)
                })
            }.getOrElse { ex ->
                if (pendingCallback == callback) {
                    pendingCallback = null
                }
                LogUtils.error(TAG, "打开文件选择器失败：${ex.message}")
                cancelCallback(callback)
            }
        }
        return true
    }

    /**
     * The video-only flow. It follows the same order as selectImage, but with video defaults of 9
     * files and 100 MB.
     */
    private fun selectVideo(acceptParams: Array<String>): Boolean {
        val selectVideoParams = acceptParams.firstOrNull { it.contains("video/$VERSION") } ?: ""
        val selectVideoCount = parseCount(selectVideoParams)
        val selectVideoSize = parseSize(selectVideoParams)
        LogUtils.debug(TAG, "count = $selectVideoCount size = $selectVideoSize")
        val fragment = fragmentRef.get() ?: return false
        val callback = filePathCallback ?: return false
        val chooserIntent = createChooserIntent()
        val scope = coroutineScope ?: return false
        scope.launch {
            val hasMediaPermission = requestMediaPermission()
            if (!isCallbackValid(callback)) return@launch
            // 各操作独立捕获处理错误，以避免异常导致回调未正常执行
            runCatching {
                if (hasMediaPermission) {
                    // Type 2 makes openPictureSelector use videoLimit as the overall maximum. The
                    // image limits are filled with the video values only because the parameters
                    // are required.
                    openPictureSelector(
                        fragment = fragment,
                        selectFileType = 2,
                        videoLimit = selectVideoCount,
                        imageLimit = selectVideoCount,
                        videoSizeLimit = selectVideoSize,
                        imageSizeLimit = selectVideoSize,
                    )
                    return@launch
                }
                if (pendingCallback != null || chooserIntent == null) {
                    cancelCallback(callback)
                    return@launch
                }
                pendingCallback = callback
                fileChooserLauncher.launch(chooserIntent.apply {
                    type = "video/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/*"))
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, selectVideoCount > 1)
                })
            }.getOrElse { ex ->
                if (pendingCallback == callback) {
                    pendingCallback = null
                }
                LogUtils.error(TAG, "打开文件选择器失败：${ex.message}")
                cancelCallback(callback)
            }
        }
        return true
    }

    /**
     * The mixed flow. Image and video entries are parsed separately so that each type keeps its
     * own count and size.
     */
    private fun selectVideoAndImage(acceptParams: Array<String>): Boolean {
        val selectImageParams = acceptParams.firstOrNull { it.contains("image/$VERSION") } ?: ""
        val selectVideoParams = acceptParams.firstOrNull { it.contains("video/$VERSION") } ?: ""
        val selectImageCount = parseCount(selectImageParams)
        val selectImageSize = parseSize(selectImageParams, DEFAULT_IMAGE_SIZE)
        val selectVideoCount = parseCount(selectVideoParams)
        val selectVideoSize = parseSize(selectVideoParams)
        LogUtils.debug(
            TAG,
            "imageCount = $selectImageCount imageSize = $selectImageSize " +
                    "videoCount = $selectVideoCount videoSize = $selectVideoSize",
        )
        val fragment = fragmentRef.get() ?: return false
        val callback = filePathCallback ?: return false
        val chooserIntent = createChooserIntent()
        val scope = coroutineScope ?: return false
        scope.launch {
            val hasMediaPermission = requestMediaPermission()
            if (!isCallbackValid(callback)) return@launch
            // 各操作独立捕获处理错误，以避免异常导致回调未正常执行
            runCatching {
                if (hasMediaPermission) {
                    // Type 0 allows images and videos in one selection. The total maximum is the
                    // sum of the two counts, and the per-type image count is enforced by the
                    // selector listeners.
                    openPictureSelector(
                        fragment = fragment,
                        selectFileType = 0,
                        videoLimit = selectVideoCount,
                        imageLimit = selectImageCount,
                        videoSizeLimit = selectVideoSize,
                        imageSizeLimit = selectImageSize,
                    )
                    return@launch
                }
                if (pendingCallback != null || chooserIntent == null) {
                    cancelCallback(callback)
                    return@launch
                }
                pendingCallback = callback
                fileChooserLauncher.launch(chooserIntent.apply {
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                    putExtra(
                        Intent.EXTRA_ALLOW_MULTIPLE,
                        selectImageCount.toLong() + selectVideoCount > 1L,
                    )
                })
            }.getOrElse { ex ->
                if (pendingCallback == callback) {
                    pendingCallback = null
                }
                LogUtils.error(TAG, "打开文件选择器失败：${ex.message}")
                cancelCallback(callback)
            }
        }
        return true
    }

    /**
     * The camera flow. It uses the activity on top of the stack rather than the fragment, and it
     * does not use coroutineScope.
     */
    private fun openCamera(acceptParams: Array<String>): Boolean {
        val cameraParams = acceptParams.firstOrNull {
            it.contains("video/$VERSION") && it.contains(CAPTURE_PARAM)
        } ?: ""
        // For example, "video/v1_capture_30" gives 30, while a missing token or "capture_0" gives
        // 15.
        val captureDuration = parseCaptureDuration(cameraParams)
        LogUtils.debug(TAG, "captureDuration = $captureDuration")
        val activity = ActivityStackManager.currentActivity()
        // A finishing or destroyed activity cannot host the permission request, so false is
        // returned and dispatchFileChooser clears the state.
        if (activity == null || activity.isFinishing || activity.isDestroyed) return false
        val callback = filePathCallback ?: return false
        XXPermissions.with(activity)
            .permission(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            .interceptor(PermissionMessage("用于聊天页面照片和视频拍摄、视频语音录制功能的使用，拒绝或取消授权将影响以上功能，不影响使用其他服务。"))
            .request(object : OnPermissionCallback {
                // Callers of onGranted can report partial grants, so allGranted is checked
                // explicitly. Missing either CAMERA or RECORD_AUDIO cancels the request.
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (!isCallbackValid(callback)) return
                    if (!allGranted) {
                        cancelCallback(callback)
                        return
                    }
                    // Another chooser or camera launch is still outstanding, and the single
                    // pendingCallback slot cannot track a second one.
                    if (pendingCallback != null) {
                        cancelCallback(callback)
                        return
                    }
                    runCatching {
                        val data = Bundle().apply {
                            // The duration is handed to the camera page under the key "Duration".
                            putInt("Duration", captureDuration)
                        }
                        val intent = NormalActivity.createIntent(
                            activity,
                            CameraFragment::class.java,
                            data,
                        )
                        // Set before launch so that handleActivityResult accepts the camera's
                        // result for this callback.
                        pendingCallback = callback
                        fileChooserLauncher.launch(intent)
                    }.onFailure { e ->
                        if (pendingCallback == callback) {
                            pendingCallback = null
                        }
                        LogUtils.error(TAG, "打开拍摄失败：${e.message}")
                        cancelCallback(callback)
                    }
                }

                // A denial of either permission answers the page with null.
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    cancelCallback(callback)
                }
            })
        return true
    }

    /**
     * Configures and opens the in-app selector. The overall and video maximums go to the selector
     * itself, while size limits and the image count are enforced by the two listeners.
     */
    private fun openPictureSelector(
        fragment: Fragment,
        selectFileType: Int,
        videoLimit: Int = DEFAULT_COUNT,
        imageLimit: Int = DEFAULT_COUNT,
        videoSizeLimit: Int = DEFAULT_VIDEO_SIZE,
        imageSizeLimit: Int = DEFAULT_IMAGE_SIZE,
    ) {
        val callback = filePathCallback
        // The callback is re-read from the field and validated, since the permission request may
        // have suspended for some time.
        if (callback == null || !isCallbackValid(callback)) return
        val selector = startSelectorFromFragment(fragment, selectFileType)
        // This configuration's selectedResult is read by the listeners as the list of items
        // already chosen.
        val selectorConfig = SelectorProviders.getInstance().selectorConfig
        val maxSelectNum = when (selectFileType) {
            // For example, counts of 9 and 9 give 18. An image count of Int.MAX_VALUE plus 9 is
            // clamped to Int.MAX_VALUE instead of wrapping negative.
            0 -> (imageLimit.toLong() + videoLimit).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            1 -> imageLimit
            else -> videoLimit
        }
        // The in-app camera entry is hidden, original-size control is off, and the engines handle
        // image loading, sandbox copies, video thumbnails and compression.
        selector.setSelectorUIStyle(getDefaultStyle())
            .isWithSelectVideoImage(selectFileType == 0)
            .setMaxSelectNum(maxSelectNum)
            .setMaxVideoSelectNum(videoLimit)
            .isDisplayCamera(false)
            .isPreviewVideo(false)
            .isFastSlidingSelect(true)
            .isOriginalControl(false)
            .setImageEngine(GlidePictureLoader.getInstance())
            .setSandboxFileEngine(UriToFileTransformEngine.getInstance())
            .setVideoThumbnailListener(VideoThumbnailEngine.getInstance())
            .setCompressEngine(ImageFileCompressEngine.getInstance())
            .setSelectLimitTipsListener { context, currentMedia, config, limitType ->
                checkMediaAndToast(
                    callback = callback,
                    selection = selectorConfig,
                    videoLimit = videoSizeLimit,
                    imageLimit = imageSizeLimit,
                    imageNum = imageLimit,
                    context = context,
                    media = currentMedia,
                    config = config,
                    limitType = limitType,
                )
            }
            .setSelectFilterListener { currentMedia ->
                isMediaDisallowed(
                    callback = callback,
                    selection = selectorConfig,
                    videoLimit = videoSizeLimit,
                    imageLimit = imageSizeLimit,
                    imageNum = imageLimit,
                    media = currentMedia
                )
            }
            .forResult(object : OnResultCallbackListener<LocalMedia?> {
                // Each selected item becomes a URI the WebView can read. Items that cannot be
                // mapped are dropped and reported with a toast.
                override fun onResult(result: ArrayList<LocalMedia?>?) {
                    LogUtils.debug(TAG, "result.size = ${result?.size}")
                    if (!isCallbackValid(callback)) return
                    val detailedFileInfo = result?.mapNotNull { media ->
                        runCatching {
                            // availablePath is preferred when it is not blank, with realPath as
                            // the fallback. An item with neither is skipped.
                            val rawPath = media?.availablePath?.takeIf { it.isNotBlank() }
                                ?: media?.realPath
                                ?: return@runCatching null
                            val rawUri = rawPath.toUri()
                            // content 类型直接使用原始 uri
                            // file 类型或没有 scheme 的路径按本地可读文件重新转换为 uri
                            when (rawUri.scheme) {
                                "content" -> rawUri
                                null, "file" -> {
                                    val path = if (rawUri.scheme != null) rawUri.path else rawPath
                                    val file = path?.let { File(it) }
                                    if (file != null && file.isAbsolute && file.isFile && file.canRead()) {
                                        FileUtils.toUri(file.absolutePath)
                                    } else null
                                }
                                else -> null
                            }
                        }.onFailure { e ->
                            LogUtils.error(TAG, "文件 URI 转换失败：${e.message}")
                        }.getOrNull()
                    }?.toTypedArray()
                    // If the selector returned 3 items but only 2 mapped, the user sees a toast.
                    // The 2 that mapped still go through returnResult's checks.
                    if (detailedFileInfo != null) {
                        val sourceMediaCount = result.count { it != null }
                        if (detailedFileInfo.size < sourceMediaCount) {
                            ToastUtil.show("部分文件无法读取，请重新选择")
                        }
                    }
                    // A null or empty result makes returnResult cancel the request.
                    returnResult(null, detailedFileInfo, callback)
                }

                // Closing the selector without confirming answers the page with null.
                override fun onCancel() {
                    LogUtils.debug(TAG, "onCancel")
                    cancelCallback(callback)
                }
            })
    }

    /**
     * Limit check used by the selector's tips listener. true blocks the tapped item and shows a
     * toast describing the limit.
     */
    private fun checkMediaAndToast(
        callback: ValueCallback<Array<Uri>>?,
        selection: SelectorConfig,
        videoLimit: Int,
        imageLimit: Int,
        imageNum: Int,
        context: Context?,
        media: LocalMedia?,
        config: SelectorConfig?,
        limitType: Int
    ): Boolean {
        // A stale request blocks all further selection. The validation call has already cancelled
        // the request.
        if (!isCallbackValid(callback)) {
            return true
        }
        // Only an item being newly added is checked, so an item that is already selected can
        // always be deselected.
        if (media != null && !selection.selectedResult.contains(media)) {
            if (MediaTypeUtils.isVideoMime(media.mimeType)) {
                // The megabyte limit becomes bytes as a Long. For example, size_50 gives
                // 52,428,800 bytes.
                if (media.size > videoLimit * (1024 * 1024L)) {
                    ToastUtil.show("不支持发送超过${videoLimit}M的视频")
                    return true
                }
            } else if (MediaTypeUtils.isImageMime(media.mimeType)) {
                if (media.size > imageLimit * (1024 * 1024L)) {
                    ToastUtil.show("不支持发送超过${imageLimit}M的图片")
                    return true
                }
                // Images are counted separately because the selector's maximum covers both types
                // together. With imageNum 3 and three images chosen, a fourth image is blocked.
                val selectMediaImageCount = selection.selectedResult.count {
                    MediaTypeUtils.isImageMime(it.mimeType)
                }
                if (selectMediaImageCount >= imageNum) {
                    ToastUtil.show("最多选择${imageNum}张图片")
                    return true
                }
            }
        }
        return false
    }

    /**
     * Uses the same rules as checkMediaAndToast but shows no toast. It backs the selector's filter
     * listener, where true marks an item as disallowed.
     */
    private fun isMediaDisallowed(
        callback: ValueCallback<Array<Uri>>?,
        selection: SelectorConfig,
        videoLimit: Int,
        imageLimit: Int,
        imageNum: Int,
        media: LocalMedia?
    ): Boolean {
        if (!isCallbackValid(callback)) return true
        if (media != null && !selection.selectedResult.contains(media)) {
            return when {
                MediaTypeUtils.isVideoMime(media.mimeType) -> {
                    media.size > videoLimit * (1024 * 1024L)
                }
                MediaTypeUtils.isImageMime(media.mimeType) -> {
                    if (media.size > imageLimit * (1024 * 1024L)) true
                    else {
                        val selectMediaImageCount = selection.selectedResult.count {
                            MediaTypeUtils.isImageMime(it.mimeType)
                        }
                        selectMediaImageCount >= imageNum
                    }
                }
                else -> false
            }
        }
        // Items that are neither image nor video, and items that are already selected, are
        // allowed.
        return false
    }

    /**
     * Common exit for the chooser, camera and selector paths. It picks the URIs, checks them off
     * the main thread, and then either delivers them or cancels the request.
     */
    private fun returnResult(
        chooserIntent: Intent?,
        detailedFileInfo: Array<Uri>?,
        callback: ValueCallback<Array<Uri>>?
    ) {
        LogUtils.debug(TAG, "开始返回数据")
        if (callback == null || !isCallbackValid(callback)) return
        // 优先取返回意图中的 ClipData（支持多选）
        // 次优取返回意图中包含的 uri 数据
        // 再取图片选择器返回的 uri 数据
        val dataString = chooserIntent?.dataString
        val clipData = chooserIntent?.clipData
        // A chooser Intent's ClipData wins over its data URI. The selector's URIs are used only
        // when no Intent was passed.
        val sourceData = when {
            clipData != null && clipData.itemCount > 0 ->
                Array(clipData.itemCount) { clipData.getItemAt(it).uri }

            dataString != null -> arrayOf(dataString.toUri())
            else -> detailedFileInfo
        }?.takeIf {
            // A result with no URIs counts as a cancel.
            it.isNotEmpty()
        } ?: run {
            cancelCallback(callback)
            return
        }
        val fragment = fragmentRef.get()
        val contentResolver = fragment?.context?.contentResolver
        // The content resolver is needed for type and size checks, so a detached fragment ends the
        // request.
        if (fragment == null || contentResolver == null) {
            cancelCallback(callback)
            return
        }
        val chooserParams = getChooserParams()
        val acceptParams = (chooserParams?.first?.flatMap { it.split(',') }).orEmpty()
        val selectImageParams = acceptParams.firstOrNull { it.contains("image/$VERSION") }
        val selectVideoParams = acceptParams.firstOrNull { it.contains("video/$VERSION") }
        // A video entry with capture_N marks camera output, which skips both the count check and
        // the size check below.
        val isCapture = selectVideoParams?.contains(CAPTURE_PARAM) == true
        val scope = coroutineScope ?: return
        scope.launch {
            // Provider queries and stream reads run on Dispatchers.IO. A non-null string is the
            // first failure found and is shown to the user.
            val errorTip: String? = withContext(Dispatchers.IO) {
                var selectImageCount = 0
                var selectVideoCount = 0
                // 遍历返回数据进行类型、数据量及数据大小的校验
                for (contentUri in sourceData) {
                    // The loop stops if the launching coroutine has been cancelled.
                    if (!isActive) return@withContext null
                    try {
                        // The provider's MIME type decides the category. A URI with no type, or
                        // any other type, fails the whole result.
                        val mime = contentResolver.getType(contentUri)
                        val isVideoContent = MediaTypeUtils.isVideoMime(mime)
                        val isImageContent = MediaTypeUtils.isImageMime(mime)
                        if (!isVideoContent && !isImageContent) {
                            return@withContext "无法识别文件类型，请重新选择"
                        }
                        val targetParams = if (isVideoContent) selectVideoParams else selectImageParams
                        // Counts are tallied per type as the loop runs. With count_2 for images,
                        // the third image URI ends the check with a "maximum 2" tip.
                        if (!isCapture) {
                            if (targetParams == null) {
                                return@withContext "请选择指定类型的文件"
                            }
                            // 按类型统计数量：count
                            if (isVideoContent) selectVideoCount++ else selectImageCount++
                            val totalCount = if (isVideoContent) selectVideoCount else selectImageCount
                            if (totalCount > parseCount(targetParams)) {
                                return@withContext if (isVideoContent) {
                                    "最多选择${parseCount(targetParams)}个视频"
                                } else {
                                    "最多选择${parseCount(targetParams)}张图片"
                                }
                            }
                        }
                        // 数据大小校验：size
                        val sizeLimitInMb = if (isCapture) {
                            // 拍摄得到的文件不做大小限制
                            null
                        } else {
                            // 文件选择则依据参数中的大小限制
                            parseSize(
                                targetParams ?: "",
                                if (isVideoContent) DEFAULT_VIDEO_SIZE else DEFAULT_IMAGE_SIZE,
                            )
                        }
                        // For example, a 10 MB limit becomes 10,485,760 bytes; null means no
                        // limit.
                        val maxSize = sizeLimitInMb?.times(1024 * 1024L)
                        // 优先使用 ContentProvider 中的数据大小进行校验
                        val fileSize = runCatching {
                            // The provider's reported size is used when present. A missing column,
                            // a null or negative value, or a query failure leaves it unknown.
                            contentResolver.query(
                                contentUri,
                                arrayOf(OpenableColumns.SIZE),
                                null,
                                null,
                                null,
                            )?.use { cursor ->
                                val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                                if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) {
                                    cursor.getLong(index).takeIf { it >= 0L }
                                } else null
                            }
                        }.getOrNull()
                        // An oversize file already known from the provider size needs no stream
                        // read.
                        var isOversize = maxSize != null && fileSize != null && fileSize > maxSize
                        // Opening the stream also confirms the URI is readable, even when no size
                        // check is needed.
                        if (!isOversize) {
                            // 确认文件可读；获取不到数据大小时通过读取输入流进行校验
                            val inputStream = contentResolver.openInputStream(contentUri)
                                ?: return@withContext "文件无法读取，请重新选择"
                            inputStream.use { stream ->
                                if (maxSize != null && fileSize == null) {
                                    var totalRead = 0L
                                    val buffer = ByteArray(8 * 1024)
                                    while (totalRead <= maxSize && isActive) {
                                        val read = stream.read(buffer)
                                        if (read < 0) break
                                        totalRead += read
                                    }
                                    isOversize = totalRead > maxSize
                                }
                            }
                        }
                        // The message uses the megabyte limit, for example "10M" for an image over
                        // 10,485,760 bytes.
                        if (isOversize) {
                            return@withContext if (isVideoContent) {
                                "不支持发送超过${sizeLimitInMb}M的视频"
                            } else {
                                "不支持发送超过${sizeLimitInMb}M的图片"
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.error(TAG, "读取文件失败：${e.message}")
                        return@withContext "文件无法读取，请重新选择"
                    }
                }
                null
            }
            // The request may have been replaced or the view destroyed during the IO work.
            if (!isCallbackValid(callback)) return@launch
            if (errorTip != null) {
                ToastUtil.show(errorTip)
                cancelCallback(callback)
                return@launch
            }
            // 校验通过，清理当前请求状态后返回数据
            filePathCallback = null
            fileChooserParams = null
            coroutineScope = null
            webViewRef = null
            runCatching {
                // The original source URIs are delivered, not copies of the checked data.
                callback.onReceiveValue(sourceData)
            }.onSuccess {
                LogUtils.debug(TAG, "提交数据成功")
            }.onFailure { e ->
                LogUtils.error(TAG, "提交数据失败：${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads the number after "capture_". A missing token or a value of 0 gives the default, and a
     * number too large for Int throws inside runCatching and also gives the default. The result is
     * capped at Int.MAX_VALUE / 1000, which is 2,147,483.
     */
    private fun parseCaptureDuration(params: String, default: Int = DEFAULT_DURATION): Int {
        val pattern = Regex(CAPTURE_PARAM + """_(\d+)""")
        return (runCatching {
            val value = pattern.find(params)?.groupValues?.get(1)?.toInt() ?: default
            if (value <= 0) default else value
        }.getOrElse {
            default
        }).coerceAtMost(Int.MAX_VALUE / 1000)
    }

    /**
     * Reads the number after "count_". For example, "count_4" gives 4, and a missing, zero or
     * overflowing value gives the default, so the result is always at least 1.
     */
    private fun parseCount(params: String, default: Int = DEFAULT_COUNT): Int {
        val pattern = Regex(COUNT_PARAM + """_(\d+)""")
        return runCatching {
            val value = pattern.find(params)?.groupValues?.get(1)?.toInt() ?: default
            if (value <= 0) default else value
        }.getOrElse {
            default
        }
    }

    /**
     * Reads the number after "size_" in megabytes. The default is the video size unless the caller
     * passes the image default.
     */
    private fun parseSize(params: String, default: Int = DEFAULT_VIDEO_SIZE): Int {
        val pattern = Regex(SIZE_PARAM + """_(\d+)""")
        return runCatching {
            val value = pattern.find(params)?.groupValues?.get(1)?.toInt() ?: default
            if (value <= 0) default else value
        }.getOrElse {
            default
        }
    }

    /**
     * True only if the callback is still current, the captured scope is active, the fragment is
     * added, visible and has a view, and the WebView is still reachable. The fragment's current
     * view scope must also be the one captured, which fails when the view has been recreated.
     */
    private fun isCallbackValid(callback: ValueCallback<Array<Uri>>?): Boolean {
        val isValid = callback != null &&
                filePathCallback == callback &&
                fragmentRef.get().let {
                    coroutineScope?.isActive == true &&
                            it?.view != null &&
                            it.isAdded && !it.isHidden
                } && webViewRef?.get() != null &&
                fragmentRef.get()?.viewLifecycleOwnerLiveData?.value?.lifecycleScope
                    ?.let { viewScope -> viewScope == coroutineScope } == true
        // Failing validation while still current also cancels the request, so callers can simply
        // return after a false check.
        if (!isValid && callback != null && filePathCallback == callback) cancelCallback(callback)
        return isValid
    }

    /**
     * Suspends until XXPermissions reports the result for the permissions from
     * MediaPermissions.read(). It resumes false if there is no usable activity or the request
     * throws.
     */
    private suspend fun requestMediaPermission(
    ): Boolean = suspendCancellableCoroutine { continuation ->
        val activity = fragmentRef.get()?.activity
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            continuation.resume(false)
            return@suspendCancellableCoroutine
        }
        runCatching {
            XXPermissions.with(activity)
                .permission(*MediaPermissions.read())
                .interceptor(PermissionMessage("用于媒体相册的访问。"))
                .request(PermissionCallback(continuation))
        }.onFailure { e ->
            LogUtils.error(TAG, "申请媒体权限失败：${e.message}")
            // The isActive check avoids resuming a continuation that a callback already resumed or
            // that was cancelled.
            if (continuation.isActive) continuation.resume(false)
        }
    }

    /**
     * A nested, not inner, class that holds only the continuation and no reference to the helper.
     */
    private class PermissionCallback(
        private val continuation: CancellableContinuation<Boolean>,
    ) : OnPermissionCallback {
        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
            // allGranted is passed through, so a partial grant resumes false and the select paths
            // fall back to the system chooser.
            if (continuation.isActive) continuation.resume(allGranted)
        }

        override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
            // A denial resumes false unless the continuation was already resumed or cancelled.
            if (continuation.isActive) continuation.resume(false)
        }
    }

}
