package com.norvovia.ui.web

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.PermissionRequest
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.MediaAccessPermissionsCallback
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebStorage
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.utils.LogUtils
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import permission.PermissionMessage
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment
import com.norvovia.ui.web.tbs.FragmentWebChromeClient
import com.norvovia.ui.web.utils.DomainGuardProvider
import com.norvovia.ui.web.utils.H5FileChooserHelper
import com.norvovia.ui.web.utils.WebDrmPermissionHelper
import com.norvovia.ui.web.utils.WebImageFileChooserHelper
import com.norvovia.ui.web.utils.WebMediaPermissionHelper
import com.norvovia.ui.web.utils.X5MediaPermissionRequest
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * NewWebChromeClient - 扩展的 WebChromeClient
 *
 * 提供更多自定义功能,如文件上传、视频全屏等。
 */
class NewWebChromeClient(
    /**
     * 委托客户端接口
     */
    client: WebChromeCallbacks
) {

    /**
     * Tag for the direct LogUtils calls, which bypass the client's own log methods.
     */
    companion object {
        const val TAG = "NewWebChromeClient"
    }

    // ==================== 数据类 ====================

    /**
     * 文件选择器配置
     */
    data class FileChooserConfig(
        val acceptTypes: Array<String>,
        val captureEnabled: Boolean,
        val allowMultiple: Boolean
    )

    /**
     * 权限结果回调适配器
     */
    private class PermissionResultCallback(
        private val callback: (Boolean) -> Unit
    ) : OnPermissionCallback {
        /**
         * Reports true only when allGranted is set, so a partial grant reaches the caller as a
         * refusal.
         */
        override fun onGranted(permissions: List<String>, allGranted: Boolean) {
            callback(allGranted)
        }

        /**
         * Any denial yields false, whether or not doNotAskAgain is set.
         */
        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
            callback(false)
        }
    }

    // ==================== 状态变量 ====================

    /** 客户端弱引用 */
    private val clientRef = WeakReference(client)

    /** 文件选择回调 */
    private var fileChooserCallback: ((Array<Uri>?) -> Unit)? = null

    /** 待处理文件选择器参数 */
    private var pendingParams: Any? = null

    /** 相机照片 URI */
    private var cameraImageUri: Uri? = null

    /** 相机照片文件 */
    private var cameraImageFile: File? = null

    /** 是否正在等待权限或选择结果 */
    private var waitingForPermission = false

    /** 自定义视图 */
    private var customView: View? = null

    /** 自定义视图回调 */
    private var customViewCallback: (() -> Unit)? = null

    /**
     * Resolved through the weak reference on every access, so it turns null once the client is
     * collected or release() clears the reference; callers handle that null.
     */
    private val fragment: Fragment? get() = clientRef.get()?.getHostFragment()

    /**
     * Re-read on each use, so the engine a callback is forwarded to follows whichever client
     * getActiveClient() returns at that moment.
     */
    private val delegateClient: WebChromeCallbacks? get() = clientRef.get()?.getActiveClient()

    // ==================== 辅助组件 ====================

    private var h5FileChooserHelper: H5FileChooserHelper? = fragment?.let { H5FileChooserHelper(it) }

    /**
     * Each helper is built once from the fragment present at construction and stays null if there
     * was none, making its branches no-ops.
     */
    private var imageFileChooserHelper: WebImageFileChooserHelper? =
        fragment?.let { WebImageFileChooserHelper(it) }

    private var mediaPermissionHelper: WebMediaPermissionHelper? =
        fragment?.let { WebMediaPermissionHelper(it) }

    /**
     * The engine label is fixed here from isTbsMode(), i.e. from the client that was active during
     * construction, and does not follow later switches.
     */
    private var drmPermissionHelper: WebDrmPermissionHelper? =
        fragment?.let { WebDrmPermissionHelper(it, if (isTbsMode()) "TBS" else "System") }

    // ==================== Launcher 初始化 ====================

    private val fileChooserLauncher: ActivityResultLauncher<Intent> = fragment?.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onActivityResult(result.resultCode, result.data) }
        ?: throw IllegalArgumentException("WebChromeClient 对应的 Fragment 已释放")

    /**
     * Receives the camera prompt result; the chooser opens either way, and granted only decides
     * whether a camera intent is offered. Like fileChooserLauncher, construction throws
     * IllegalArgumentException when no host fragment is available.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = fragment?.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        waitingForPermission = false
        launchFileChooser(granted)
    }
        ?: throw IllegalArgumentException("WebChromeClient 对应的 Fragment 已释放")

    private val webkitDelegate get() = delegateClient as? FragmentChromeClient

    private val tbsDelegate get() = delegateClient as? FragmentWebChromeClient

    /**
     * True only when the active delegate is the TBS client type; a missing delegate counts as
     * system mode.
     */
    fun isTbsMode(): Boolean {
        return delegateClient is FragmentWebChromeClient
    }

    // ==================== 日志 ====================

    fun logInfo(message: String) {
        // Each log level goes to the client, so nothing is logged after the weak reference is
        // cleared.
        clientRef.get()?.logInfo(message)
    }

    fun logError(message: String) {
        clientRef.get()?.logError(message)
    }

    fun logDebug(message: String) {
        clientRef.get()?.logDebug(message)
    }

    fun logTip(message: String) {
        clientRef.get()?.logTip(message)
    }

    fun logWarning(message: String) {
        clientRef.get()?.logWarning(message)
    }

    // ==================== WebView 基础回调 ====================

    fun onWebkitProgressChanged(view: android.webkit.WebView?, newProgress: Int) {
        dispatchProgressChanged(view, newProgress) {
            webkitDelegate?.superOnProgressChanged(view, newProgress)
        }
    }

    fun onTbsProgressChanged(view: WebView?, newProgress: Int) {
        dispatchProgressChanged(view, newProgress) {
            tbsDelegate?.superProgressChanged(view, newProgress)
        }
    }

    /**
     * The super-call always runs, but the host's progress UI is only updated for the fragment's
     * current WebView and only when that view has no domain guard rules. Progress from other
     * views, such as popup windows, or from a guarded view stops after the super-call.
     */
    fun dispatchProgressChanged(view: Any?, newProgress: Int, callSuper: () -> Unit) {
        logTip("onProgressChanged progress=$newProgress")
        // Identity comparison, so only the exact view instance the fragment holds counts.
        if (view === currentWebView()) {
            val domainGuard = (view as? DomainGuardProvider)?.domainGuard
            // 域名拦截生效时不更新页面进度
            if (domainGuard == null || !domainGuard.hasRules()) {
                callSuper()
                // Only TBS fragments have a progress hook; for system fragments this step does
                // nothing.
                updateTbsProgress(newProgress)
                return
            }
        }
        callSuper()
    }

    fun onWebkitReceivedTitle(view: android.webkit.WebView, title: String) {
        handleReceivedTitle(view, title) {
            webkitDelegate?.superOnReceivedTitle(view, title)
        }
    }

    fun onTbsReceivedTitle(view: WebView?, title: String?) {
        handleReceivedTitle(view, title) {
            tbsDelegate?.superReceivedTitle(view, title)
        }
    }

    /**
     * Forwards first, then reports load time once per load and pushes the title to the host.
     */
    fun handleReceivedTitle(view: Any?, title: String?, callSuper: () -> Unit) {
        logInfo("onReceivedTitle title=$title")
        callSuper()
        // A start time of 0 means no load is being timed or it was already reported. Example:
        // start at 10 000 ms and a real title at 10 350 ms logs 350 ms, then resets to 0 so later
        // titles of the same page are not timed again.
        val startTime = getLoadStartTime()
        // Titles containing 加载 (loading) are treated as placeholders and do not end the timing.
        if (!title.isNullOrEmpty() && !title.contains("加载") && startTime != 0L) {
            LogUtils.info(TAG, "加载耗时: ${System.currentTimeMillis() - startTime} ms, url=${getPageUrl(view)}")
            resetLoadStartTime()
        }
        // An empty title still reaches updateTitle; only null is dropped.
        if (title != null) {
            updateTitle(title)
        }
    }

    /**
     * The icon and touch-icon callbacks are pure pass-throughs with logging and do nothing when
     * the matching engine's delegate is not active.
     */
    fun onWebkitReceivedIcon(view: android.webkit.WebView?, icon: Bitmap?) {
        logTip("onReceivedIcon webView=$view icon=$icon")
        webkitDelegate?.superOnReceivedIcon(view, icon)
    }

    fun onTbsReceivedIcon(view: WebView?, icon: Bitmap?) {
        logTip("onReceivedIcon webView=$view icon=$icon")
        tbsDelegate?.superReceivedIcon(view, icon)
    }

    fun onWebkitReceivedTouchIconUrl(view: android.webkit.WebView?, url: String?, precomposed: Boolean) {
        logTip("onReceivedTouchIconUrl url=$url precomposed=$precomposed")
        webkitDelegate?.superOnReceivedTouchIconUrl(view, url, precomposed)
    }

    fun onTbsReceivedTouchIconUrl(view: WebView?, url: String?, precomposed: Boolean) {
        logTip("onReceivedTouchIconUrl url=$url precomposed=$precomposed")
        tbsDelegate?.superReceivedTouchIconUrl(view, url, precomposed)
    }

    /**
     * Focus requests are logged and forwarded unchanged.
     */
    fun onWebkitRequestFocus(view: android.webkit.WebView?) {
        logTip("onRequestFocus webView=$view")
        webkitDelegate?.superOnRequestFocus(view)
    }

    fun onTbsRequestFocus(view: WebView?) {
        logTip("onRequestFocus webView=$view")
        tbsDelegate?.superRequestFocus(view)
    }

    // ==================== 窗口/层级回调 ====================

    fun onWebkitCloseWindow(window: android.webkit.WebView?) {
        // Window close events are only logged and forwarded; no window bookkeeping is kept here.
        logInfo("onCloseWindow webView=$window")
        webkitDelegate?.superOnCloseWindow(window)
    }

    fun onTbsCloseWindow(view: WebView?) {
        logInfo("onCloseWindow webView=$view")
        tbsDelegate?.superCloseWindow(view)
    }

    fun onWebkitCreateWindow(
        view: android.webkit.WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: android.os.Message?
    ): Boolean {
        logInfo("onCreateWindow isDialog=$isDialog isUserGesture=$isUserGesture")
        // With no system delegate active this returns false, so no new window is created for the
        // page.
        return webkitDelegate?.superOnCreateWindow(view, isDialog, isUserGesture, resultMsg) ?: false
    }

    fun onTbsCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: android.os.Message?
    ): Boolean {
        logInfo("onCreateWindow isDialog=$isDialog isUserGesture=$isUserGesture")
        return tbsDelegate?.superCreateWindow(view, isDialog, isUserGesture, resultMsg) ?: false
    }

    // ==================== 自定义视图回调 ====================

    fun onWebkitShowCustomView(view: View?, callback: android.webkit.WebChromeClient.CustomViewCallback?) {
        // The engine callback is wrapped in a lambda so enterCustomView can call it both on
        // immediate rejection and later when the view is dismissed.
        enterCustomView(view) { callback?.onCustomViewHidden() }
    }

    /**
     * The index argument is ignored; the view is always added on top of the decor view.
     */
    fun onWebkitShowCustomViewWithIndex(view: View?, index: Int, callback: android.webkit.WebChromeClient.CustomViewCallback?) {
        enterCustomView(view) { callback?.onCustomViewHidden() }
    }

    /**
     * A page-initiated exit still invokes the stored callback, so the engine always hears that the
     * custom view is gone.
     */
    fun onWebkitHideCustomView() {
        logInfo("onHideCustomView")
        dismissCustomView(notifyDelegate = true)
    }

    /**
     * TBS full-screen requests share the same path as system ones, with the X5 callback wrapped
     * the same way.
     */
    fun onTbsShowCustomView(view: View?, callback: IX5WebChromeClient.CustomViewCallback?) {
        enterCustomView(view) { callback?.onCustomViewHidden() }
    }

    fun onTbsShowCustomViewWithIndex(
        view: View?,
        index: Int,
        callback: IX5WebChromeClient.CustomViewCallback?
    ) {
        enterCustomView(view) { callback?.onCustomViewHidden() }
    }

    /**
     * Only one custom view can be shown at a time. A second request, a null view, or a missing,
     * finishing or destroyed activity is answered at once through onHidden, so the page leaves its
     * full-screen state instead of waiting.
     */
    fun enterCustomView(view: View?, onHidden: () -> Unit) {
        logInfo("onShowCustomView")
        if (customView == null && view != null) {
            val activity = fragment?.activity
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                customView = view
                customViewCallback = onHidden
                (activity.window.decorView as ViewGroup).addView(view)
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                // 取出 H5 指定的全屏方向并清除
                val requestedOrientation = NewAndroidInterface.pendingOrientation
                NewAndroidInterface.pendingOrientation = null
                setOrientation(
                    if (requestedOrientation == "portrait") ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                )
                return
            }
            // Activity unavailable: the request is refused and nothing is stored.
            onHidden()
            return
        }
        onHidden()
    }

    // ==================== JS 相关回调 ====================

    fun onWebkitJsAlert(view: android.webkit.WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
        // With no matching delegate the result is false, which leaves the dialog to the WebView's
        // default handling; the other JS dialog entries follow the same rule.
        logInfo("onJsAlert url=$url message=$message")
        return webkitDelegate?.superOnJsAlert(view, url, message, result) ?: false
    }

    fun onTbsJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        logInfo("onJsAlert url=$url message=$message")
        return tbsDelegate?.superJsAlert(view, url, message, result) ?: false
    }

    fun onWebkitJsConfirm(view: android.webkit.WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
        logInfo("onJsConfirm url=$url message=$message")
        return webkitDelegate?.superOnJsConfirm(view, url, message, result) ?: false
    }

    fun onTbsJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        logInfo("onJsConfirm url=$url message=$message")
        return tbsDelegate?.superJsConfirm(view, url, message, result) ?: false
    }

    fun onWebkitJsPrompt(
        view: android.webkit.WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: android.webkit.JsPromptResult?
    ): Boolean {
        logInfo("onJsPrompt url=$url message=$message defaultValue=$defaultValue")
        return webkitDelegate?.superOnJsPrompt(view, url, message, defaultValue, result) ?: false
    }

    fun onTbsJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean {
        logInfo("onJsPrompt url=$url message=$message defaultValue=$defaultValue")
        return tbsDelegate?.superJsPrompt(view, url, message, defaultValue, result) ?: false
    }

    /**
     * Dispatches on the referenced client object itself rather than on getActiveClient(); any
     * other type yields false.
     */
    fun onJsTimeout(): Boolean {
        logInfo("onJsTimeout")
        return when (val client = clientRef.get()) {
            is FragmentChromeClient -> client.superOnJsTimeout()
            is FragmentWebChromeClient -> client.superJsTimeout()
            else -> false
        }
    }

    fun onWebkitJsBeforeUnload(view: android.webkit.WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
        logInfo("onJsBeforeUnload url=$url message=$message")
        return webkitDelegate?.superOnJsBeforeUnload(view, url, message, result) ?: false
    }

    fun onTbsJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        logInfo("onJsBeforeUnload url=$url message=$message")
        return tbsDelegate?.superJsBeforeUnload(view, url, message, result) ?: false
    }


    // ==================== 权限相关回调 ====================

    fun onWebkitPermissionRequest(request: PermissionRequest?) {
        // A null request logs "null" here and goes straight to the delegate.
        val resources = request?.resources?.contentToString()
        logInfo("onPermissionRequest resources=$resources")
        // Returns early only when a helper took the request; otherwise the delegate receives it
        // and must grant or deny it.
        if (request != null && handlePermissionRequest(
                request = request,
                origin = request.origin,
                resources = request.resources,
                grant = request::grant,
                deny = request::deny
            )
        ) {
            return
        }
        webkitDelegate?.superOnPermissionRequest(request)
    }

    /**
     * Pending media-permission work is cancelled first, and the delegate's cancel handler runs
     * afterwards.
     */
    fun onWebkitPermissionRequestCanceled(request: PermissionRequest?) {
        val resources = request?.resources?.contentToString()
        logInfo("onPermissionRequestCanceled resources=$resources")
        handlePermissionRequestCanceled(request) {
            webkitDelegate?.superOnPermissionRequestCanceled(request)
        }
    }

    /**
     * Same flow as the system variant, using the TBS request's own grant and deny methods.
     */
    fun onTbsPermissionRequest(request: com.tencent.smtt.export.external.interfaces.PermissionRequest?) {
        val resources = request?.resources?.contentToString()
        logInfo("onPermissionRequest resources=$resources")
        if (request != null && handlePermissionRequest(
                request = request,
                origin = request.origin,
                resources = request.resources,
                grant = request::grant,
                deny = request::deny
            )
        ) {
            return
        }
        tbsDelegate?.superPermissionRequest(request)
    }

    fun onTbsPermissionRequestCanceled(request: com.tencent.smtt.export.external.interfaces.PermissionRequest?) {
        val resources = request?.resources?.contentToString()
        logInfo("onPermissionRequestCanceled resources=$resources")
        handlePermissionRequestCanceled(request) {
            tbsDelegate?.superPermissionRequestCanceled(request)
        }
    }

    /**
     * Adapts the X5 origin-plus-bitmask form into the same handlePermissionRequest path used by
     * PermissionRequest objects.
     */
    fun onTbsMediaPermissionRequest(
        origin: String?,
        resources: Long,
        callback: MediaAccessPermissionsCallback?
    ): Boolean {
        logInfo("onPermissionRequest(X5) origin=$origin resourceMask=$resources")
        // Without an origin or a callback there is nothing to wrap, so the delegate decides alone.
        if (origin == null || callback == null) {
            return tbsDelegate?.proxyPermissionRequest(origin, resources, callback) ?: false
        }

        // The lambda hands each answer from the wrapper back to the X5 callback with its site,
        // mask and allow flag.
        val x5Request = X5MediaPermissionRequest(origin, resources) { site, mask, allow ->
            callback.invoke(site, mask, allow)
        }

        val resourceString = x5Request.resources.contentToString()
        logInfo("onPermissionRequest (X5) resources = $resourceString, resourceMask = $resources")

        // The origin string is parsed into a Uri only here, after the null check above.
        val handled = handlePermissionRequest(
            request = x5Request,
            origin = Uri.parse(origin),
            resources = x5Request.resources,
            grant = x5Request::grant,
            deny = x5Request::deny
        )

        // Unhandled requests report what the delegate returns, and false when no TBS delegate is
        // active.
        if (!handled) {
            val delegate = tbsDelegate
            if (delegate != null && delegate.proxyPermissionRequest(origin, resources, callback)) {
                return true
            }
            return false
        }

        return true
    }

    // ==================== 数据库/缓存相关回调 ====================

    fun onWebkitExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        quota: Long,
        estimatedDatabaseSize: Long,
        totalQuota: Long,
        quotaUpdater: android.webkit.WebStorage.QuotaUpdater?
    ) {
        // Quota callbacks are forwarded unchanged, so any quota decision belongs to the delegate.
        logInfo("onExceededDatabaseQuota url=$url quota=$quota totalQuota=$totalQuota")
        webkitDelegate?.superOnExceededDatabaseQuota(
            url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater
        )
    }

    fun onTbsExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        quota: Long,
        estimatedDatabaseSize: Long,
        totalQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater?
    ) {
        logInfo("onExceededDatabaseQuota url=$url quota=$quota totalQuota=$totalQuota")
        tbsDelegate?.superExceededDatabaseQuota(
            url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater
        )
    }

    /**
     * App-cache size limits are only logged and passed through to the TBS delegate.
     */
    fun onTbsReachedMaxAppCacheSize(
        requiredStorage: Long,
        quota: Long,
        quotaUpdater: WebStorage.QuotaUpdater?
    ) {
        logInfo("onReachedMaxAppCacheSize requiredStorage=$requiredStorage quota=$quota")
        tbsDelegate?.superReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater)
    }

    /**
     * Visited-history requests are forwarded; with no delegate the callback is never answered
     * here.
     */
    fun onTbsGetVisitedHistory(callback: ValueCallback<Array<String>>?) {
        logTip("getVisitedHistory callback=$callback")
        tbsDelegate?.superGetVisitedHistory(callback)
    }

    fun onWebkitGetVisitedHistory(callback: android.webkit.ValueCallback<Array<String>>?) {
        logTip("getVisitedHistory callback=$callback")
        webkitDelegate?.superGetVisitedHistory(callback)
    }

    // ==================== 地理位置相关回调 ====================

    fun onWebkitGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: android.webkit.GeolocationPermissions.Callback?
    ) {
        // Geolocation prompts are not intercepted; the delegate answers the origin's callback.
        logInfo("onGeolocationPermissionsShowPrompt origin=$origin")
        webkitDelegate?.superOnGeolocationPermissionsShowPrompt(origin, callback)
    }

    fun onTbsGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissionsCallback?
    ) {
        logInfo("onGeolocationPermissionsShowPrompt origin=$origin")
        tbsDelegate?.superGeolocationPermissionsShowPrompt(origin, callback)
    }

    /**
     * Unlike the other Webkit entries, this one dispatches to whichever engine's delegate is
     * active.
     */
    fun onWebkitGeolocationPermissionsHidePrompt() {
        logInfo("onGeolocationPermissionsHidePrompt")
        when (val client = delegateClient) {
            is FragmentChromeClient -> client.superOnGeolocationPermissionsHidePrompt()
            is FragmentWebChromeClient -> client.superGeolocationPermissionsHidePrompt()
        }
    }

    // ==================== 文件选择器回调 ====================

    fun onWebkitOpenFileChooser(
        uploadFile: android.webkit.ValueCallback<Uri>?
    ) {
        // The legacy openFileChooser variants are not intercepted; only the onShowFileChooser
        // paths go through handleShowFileChooser.
        logInfo("openFileChooser uploadFile=$uploadFile")
        webkitDelegate?.superOpenFileChooser(uploadFile)
    }

    fun onTbsOpenFileChooser(
        uploadFile: ValueCallback<Uri>?,
        acceptType: String?,
        capture: String?
    ) {
        logInfo("openFileChooser acceptType=$acceptType capture=$capture")
        tbsDelegate?.superOpenFileChooser(uploadFile, acceptType, capture)
    }

    fun onWebkitOpenFileChooserByType(
        uploadFile: android.webkit.ValueCallback<Any>?,
        acceptType: String?
    ) {
        logInfo("openFileChooser acceptType=$acceptType")
        webkitDelegate?.superOpenFileChooserByType(uploadFile, acceptType)
    }

    fun onWebkitOpenFileChooserWithType(
        uploadFile: android.webkit.ValueCallback<Uri>?,
        acceptType: String?,
        capture: String?
    ) {
        logInfo("openFileChooser acceptType=$acceptType capture=$capture")
        webkitDelegate?.superOpenFileChooserWithCapture(uploadFile, acceptType, capture)
    }

    fun onWebkitShowFileChooser(
        webView: android.webkit.WebView,
        filePathCallback: android.webkit.ValueCallback<Array<Uri>>,
        fileChooserParams: android.webkit.WebChromeClient.FileChooserParams
    ): Boolean {
        logInfo("onShowFileChooser webView=$webView params=$fileChooserParams")
        // True means the request was taken here or by a helper, so the delegate is not asked.
        if (handleShowFileChooser(webView, filePathCallback, fileChooserParams)) {
            return true
        }
        return webkitDelegate?.superOnShowFileChooser(webView, filePathCallback, fileChooserParams) ?: false
    }

    fun onTbsShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: com.tencent.smtt.sdk.WebChromeClient.FileChooserParams?
    ): Boolean {
        logInfo("onShowFileChooser webView=$webView params=$fileChooserParams")
        // TBS requests take the same path; the delegate only sees those that handleShowFileChooser
        // declines.
        if (handleShowFileChooser(webView, filePathCallback, fileChooserParams)) {
            return true
        }
        return tbsDelegate?.superShowFileChooser(webView, filePathCallback, fileChooserParams) ?: false
    }

    // ==================== 控制台消息 ====================

    fun onWebkitLegacyConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
        // The legacy console form is only logged and forwarded and does not reach the host
        // fragment.
        logInfo("onConsoleMessage message=$message lineNumber=$lineNumber sourceID=$sourceID")
        webkitDelegate?.superOnConsoleMessageLine(message, lineNumber, sourceID)
    }

    fun onWebkitConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
        return handleConsoleMessage(
            consoleMessage?.message(), consoleMessage?.lineNumber(), consoleMessage?.sourceId(),
            consoleMessage?.messageLevel()?.name
        )
    }

    fun onTbsConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        return handleConsoleMessage(
            consoleMessage?.message(), consoleMessage?.lineNumber(), consoleMessage?.sourceId(),
            consoleMessage?.messageLevel()?.name
        )
    }

    /**
     * Always returns true, which marks the message as handled so the engine's default console
     * logging is skipped.
     */
    fun handleConsoleMessage(message: String?, lineNumber: Int?, sourceId: String?, level: String?): Boolean {
        // Wrapped so that a failing log sink never throws back into the engine.
        runCatching {
            val log = "onConsoleMessage msgLevel = $level message = $message lineNumber = $lineNumber sourceId = $sourceId "
            forwardConsoleLog(log)
            // Levels are matched on the enum name from the engine: LOG goes to debug, TIP to tip,
            // ERROR and WARNING to their levels, and anything else, including null, to info.
            when (level) {
                "LOG" -> logDebug(log)
                "TIP" -> logTip(log)
                "ERROR" -> logError(log)
                "WARNING" -> logWarning(log)
                else -> logInfo(log)
            }
        }.onFailure { error ->
            logError("onConsoleMessage error = ${error.stackTraceToString()}")
            LogUtils.e("onConsoleMessage：$error")
        }
        return true
    }

    /**
     * Hosts of neither fragment type receive no console forwarding.
     */
    fun forwardConsoleLog(log: String) {
        when (val hostFragment = fragment) {
            is BaseWebViewFragment<*, *> -> hostFragment.onWebLog(log)
            is BaseTbsWebViewFragment<*, *> -> hostFragment.onLogMessage(log)
        }
    }

    // ==================== 视频相关 ====================

    fun getTbsDefaultVideoPoster(): Bitmap? {
        logTip("getDefaultVideoPoster")
        // Dispatches on the referenced client object; any other type yields no poster, and the
        // progress-view lookup below follows the same rule.
        return when (val client = clientRef.get()) {
            is FragmentChromeClient -> client.superGetDefaultVideoPoster()
            is FragmentWebChromeClient -> client.superDefaultVideoPoster()
            else -> null
        }
    }

    fun getTbsVideoLoadingProgressView(): View? {
        logTip("getVideoLoadingProgressView")
        return when (val client = clientRef.get()) {
            is FragmentChromeClient -> client.superGetVideoLoadingProgressView()
            is FragmentWebChromeClient -> client.superVideoLoadingProgressView()
            else -> null
        }
    }

    // ==================== 权限处理核心方法 ====================

    fun handlePermissionRequest(
        request: Any,
        origin: Uri,
        resources: Array<String>,
        grant: (Array<String>) -> Unit,
        deny: () -> Unit
    ): Boolean {
        if (isPerfLogEnabled()) {
            val resourceString = resources.contentToString()
            logInfo("onPermissionRequest resources = $resourceString")
        }

        // The DRM helper gets the first chance; once it claims the request, the media helper never
        // sees it.
        val handledByDrm = drmPermissionHelper?.handlePermissionRequest(
            resources, grant, deny
        ) ?: false

        if (handledByDrm) {
            return true
        }

        // The media helper is passed requestPermissions so it can ask for runtime permissions
        // itself; false means neither helper took the request and the caller falls back to the
        // delegate.
        val handledByMedia = mediaPermissionHelper?.handlePermissionRequest(
            request,
            origin,
            resources,
            grant,
            deny,
            ::requestPermissions
        ) ?: false

        return handledByMedia
    }

    fun handlePermissionRequestCanceled(
        request: Any?,
        fallback: () -> Unit
    ) {
        if (isPerfLogEnabled()) {
            val resourceString = getPermissionResources(request).contentToString()
            logInfo("onPermissionRequestCanceled resources = $resourceString")
        }

        // Only the media helper is told about the cancellation, and the fallback runs whether or
        // not there was a request.
        request?.let { mediaPermissionHelper?.cancelRequest(it) }
        fallback()
    }

    /**
     * Bridges the media helper's permission needs to XXPermissions, reducing the outcome to one
     * Boolean.
     */
    private fun requestPermissions(
        permissions: List<String>,
        permissionMsg: String,
        callback: (Boolean) -> Unit
    ) {
        val hostFragment = fragment
        // Without an attached fragment the answer is false at once, so the helper's pending
        // request still resolves.
        if (hostFragment == null || !hostFragment.isAdded) {
            callback(false)
            return
        }

        logInfo("requestPermissions permissions = $permissions")
        // PermissionMessage is installed as the interceptor, and PermissionResultCallback turns
        // grants and denials into the Boolean callback.
        XXPermissions.with(hostFragment)
            .permission(permissions)
            .interceptor(PermissionMessage(permissionMsg))
            .request(PermissionResultCallback(callback))
    }

    // ==================== 文件选择器处理核心方法 ====================

    fun handleShowFileChooser(
        webView: Any?,
        filePathCallbackRaw: Any?,
        fileChooserParams: Any?
    ): Boolean {
        // Order of attempts: the H5 helper, then the image helper, then the chooser intent built
        // in this class.
        if (tryHandleFileChooser(webView, filePathCallbackRaw, fileChooserParams)) {
            return true
        }

        // An unknown callback type cannot be answered here, so false lets the delegate handle it.
        val callback = createFileCallback(filePathCallbackRaw) ?: return false
        val config = parseFileChooserParams(fileChooserParams)

        // The image helper receives the parsed config; true means it answers the callback itself.
        if (imageFileChooserHelper?.showChooser(
                config.acceptTypes,
                config.captureEnabled,
                config.allowMultiple,
                callback
            ) == true
        ) {
            return true
        }

        // A request while another is still in flight is answered with null at once so the page is
        // not left waiting, and the earlier request keeps its state.
        if (waitingForPermission || fileChooserCallback != null) {
            runCatching { callback.invoke(null) }
            return true
        }

        // State is stored before any launch so the permission result and onActivityResult can find
        // it.
        fileChooserCallback = callback
        pendingParams = fileChooserParams
        // Drops any photo file left over from an earlier attempt.
        clearCameraOutput()

        val imagePicker = acceptsImages(config.acceptTypes)
        // The camera permission is only requested when images are accepted and it is not yet
        // granted; the chooser then opens from permissionLauncher's callback.
        if (imagePicker && needsCameraPermission()) {
            val cameraPermission = Manifest.permission.CAMERA
            logInfo("onShowFileChooser permissions = $cameraPermission")
            waitingForPermission = true
            // If the prompt cannot be launched, the request is cancelled so the page's callback
            // still receives null.
            runCatching {
                permissionLauncher.launch(cameraPermission)
            }.onFailure {
                waitingForPermission = false
                cancelFileChooser()
            }
            return true
        }

        launchFileChooser(imagePicker)
        return true
    }

    /**
     * Each engine branch needs all three objects of the same engine; a mixed or partly null set
     * falls through to false.
     */
    fun tryHandleFileChooser(
        webView: Any?,
        filePathCallbackRaw: Any?,
        fileChooserParams: Any?
    ): Boolean {
        val webkitWebView = webView as? android.webkit.WebView
        @Suppress("UNCHECKED_CAST")
        val webkitCallback = filePathCallbackRaw as? android.webkit.ValueCallback<Array<Uri>>
        val webkitParams = fileChooserParams as? android.webkit.WebChromeClient.FileChooserParams

        if (webkitWebView != null && webkitCallback != null && webkitParams != null) {
            // For the system WebView the helper's answer is final, and the TBS branch below is not
            // tried.
            return h5FileChooserHelper?.showFileChooser(webkitWebView, webkitCallback, webkitParams) ?: false
        }

        val tbsWebView = webView as? WebView
        @Suppress("UNCHECKED_CAST")
        val tbsCallback = filePathCallbackRaw as? ValueCallback<Array<Uri>>
        val tbsParams = fileChooserParams as? com.tencent.smtt.sdk.WebChromeClient.FileChooserParams

        if (tbsWebView != null && tbsCallback != null && tbsParams != null) {
            if (h5FileChooserHelper?.showFileChooser2(tbsWebView, tbsCallback, tbsParams) == true) {
                return true
            }
        }

        return false
    }

    /**
     * Adapts either engine's ValueCallback into one lambda. Only the interface type is checked;
     * the Array<Uri> element type comes from the engine's callback signature.
     */
    fun createFileCallback(filePathCallbackRaw: Any?): ((Array<Uri>?) -> Unit)? {
        if (filePathCallbackRaw is android.webkit.ValueCallback<*>) {
            @Suppress("UNCHECKED_CAST")
            val valueCallback = filePathCallbackRaw as android.webkit.ValueCallback<Array<Uri>?>
            return { uris -> valueCallback.onReceiveValue(uris) }
        }
        if (filePathCallbackRaw is ValueCallback<*>) {
            @Suppress("UNCHECKED_CAST")
            val valueCallback = filePathCallbackRaw as ValueCallback<Array<Uri>?>
            return { uris -> valueCallback.onReceiveValue(uris) }
        }
        return null
    }

    /**
     * Reached directly or from the permission result; if the request was cancelled in between, the
     * callback is null and nothing happens.
     */
    fun launchFileChooser(imagePicker: Boolean) {
        if (fileChooserCallback == null) return

        val hostFragment = fragment
        // A fragment without a view cannot start the chooser, so the page receives null.
        if (hostFragment == null || !hostFragment.isAdded || hostFragment.view == null) {
            cancelFileChooser()
            return
        }

        val chooserIntent = createChooserIntent(imagePicker) ?: run {
            cancelFileChooser()
            return
        }

        // Stays true while the chooser is open, so handleShowFileChooser rejects overlapping
        // requests until onActivityResult clears it.
        waitingForPermission = true
        runCatching {
            fileChooserLauncher.launch(chooserIntent)
        }.onFailure { error ->
            waitingForPermission = false
            LogUtils.warn(TAG, "launchFileChooser failed: ${error.message}")
            cancelFileChooser()
        }
    }

    /**
     * Runs for every chooser result; it clears the waiting flag even when no request is pending.
     */
    fun onActivityResult(resultCode: Int, data: Intent?) {
        waitingForPermission = false

        val callback = fileChooserCallback ?: return
        // Back or cancel in the picker reports null to the page.
        if (resultCode != Activity.RESULT_OK) {
            cancelFileChooser()
            return
        }

        // A camera result is recognised by an intent carrying no data or clipData while the temp
        // file has content. Example: the camera app returns RESULT_OK with null data after writing
        // 240 KB, which gives [cameraImageUri]; a gallery pick returns its URIs instead.
        val result = when {
            isCameraCaptureResult(data) -> cameraImageUri?.let { arrayOf(it) } ?: emptyArray()
            else -> getFileUrisFromIntent(data)
        }
        // 拍照结果已返回给页面时保留照片文件
        val keepCameraFile = cameraImageUri?.let(result::contains) == true
        // State is cleared before the page callback runs, so a throwing or re-entrant callback
        // cannot leave a stale request behind.
        resetFileChooser(keepCameraFile)

        runCatching {
            // An empty result is sent as null, the same value a cancellation produces.
            callback(if (result.isEmpty()) null else result)
        }
    }

    /**
     * Both camera fields are set only when createCameraIntent succeeded for this request; a
     * zero-length file means the camera app wrote nothing.
     */
    fun isCameraCaptureResult(data: Intent?): Boolean {
        val imageUri = cameraImageUri ?: return false
        val imageFile = cameraImageFile ?: return false
        return data?.data == null && data?.clipData == null &&
            imageFile.exists() && imageFile.length() > 0L &&
            imageUri.toString().isNotBlank()
    }

    fun needsCameraPermission(): Boolean {
        // Without a context this returns false, so no prompt is attempted and launchFileChooser
        // cancels later.
        val context = fragment?.context ?: return false
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * The callback is captured, state is reset, then the page receives null. When nothing is
     * pending, this only deletes any camera file.
     */
    fun cancelFileChooser() {
        val callback = fileChooserCallback
        resetFileChooser()
        runCatching { callback?.invoke(null) }
    }

    fun resetFileChooser(keepCameraFile: Boolean = false) {
        fileChooserCallback = null
        pendingParams = null
        clearCameraOutput(keepCameraFile)
    }

    /**
     * References are cleared before deletion and delete failures are ignored; keepFile leaves the
     * file on disk for the page that received its URI.
     */
    fun clearCameraOutput(keepFile: Boolean = false) {
        val imageFile = cameraImageFile
        cameraImageUri = null
        cameraImageFile = null
        if (!keepFile) {
            runCatching { imageFile?.delete() }
        }
    }

    /**
     * Cancels all three chooser paths: the H5 helper, the image helper and this class's own
     * request.
     */
    fun clearPendingFileChooser() {
        logInfo("clearPendingFileChooser")
        clearPendingH5FileChooser()
        imageFileChooserHelper?.cancel()
        cancelFileChooser()
    }

    fun clearPendingH5FileChooser() {
        logInfo("clearPendingH5FileChooser")
        h5FileChooserHelper?.cancelFileChooser()
    }

    // ==================== Intent 创建 ====================

    fun createChooserIntent(imagePicker: Boolean): Intent? {
        // Reads pendingParams, so it only reflects the page's request after handleShowFileChooser
        // has stored it.
        val baseIntent = createContentIntent(pendingParams)
        val extraIntents = mutableListOf<Intent>()

        if (imagePicker) {
            // The camera is offered as an extra initial intent next to the content picker; if
            // camera setup fails, the chooser still opens without it.
            createCameraIntent()?.let(extraIntents::add)
        }

        return Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, baseIntent)
            putExtra(Intent.EXTRA_TITLE, "选择文件")
            if (extraIntents.isNotEmpty()) {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray())
            }
        }
    }

    private fun createContentIntent(fileChooserParams: Any?): Intent {
        val config = parseFileChooserParams(fileChooserParams)
        val acceptTypes = config.acceptTypes.filter { it.isNotBlank() }
        val mimeType = resolveMimeType(acceptTypes)

        // The engine's own createIntent is preferred; if it throws, or the params are of neither
        // type, a plain ACTION_GET_CONTENT is used.
        val baseIntent: Intent = runCatching {
            when (fileChooserParams) {
                is android.webkit.WebChromeClient.FileChooserParams -> fileChooserParams.createIntent()
                is com.tencent.smtt.sdk.WebChromeClient.FileChooserParams -> fileChooserParams.createIntent()
                else -> null
            }
        }.getOrNull() ?: Intent(Intent.ACTION_GET_CONTENT)

        return baseIntent.apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mimeType
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (acceptTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
            }
            if (config.allowMultiple) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }
    }

    fun resolveMimeType(acceptTypes: List<String>): String {
        if (acceptTypes.size == 1) {
            return acceptTypes.first()
        }
        return "*/*"
    }

    /**
     * Prepares a camera intent that writes to a new temp file and records its file and URI for
     * onActivityResult.
     */
    fun createCameraIntent(): Intent? {
        val context = fragment?.context ?: return null
        return runCatching {
            // Falls back to the internal cache directory when external files storage is
            // unavailable.
            val outputDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.cacheDir
            // createTempFile adds a unique part between the timestamp prefix and ".jpg", so
            // captures within the same second do not collide.
            val imageFile = File.createTempFile(
                "web_capture_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()),
                ".jpg",
                outputDir
            )
            // The authority must match a FileProvider declared by the app, or getUriForFile throws
            // and the camera option is dropped.
            val imageUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", imageFile)
            cameraImageFile = imageFile
            cameraImageUri = imageUri
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Setting clipData lets the read and write grant flags apply to the output URI.
            captureIntent.clipData = ClipData.newUri(context.contentResolver, "web_capture", imageUri)
            grantUriPermissionToResolvers(captureIntent, imageUri)
            captureIntent
        }.onFailure { error ->
            LogUtils.warn(TAG, "createCameraIntent failed: ${error.message}")
            // Any failure clears both fields and deletes a file already created, so
            // isCameraCaptureResult later returns false.
            clearCameraOutput()
        }.getOrNull()
    }

    /**
     * Grants read and write on the output URI to every activity that can handle the capture
     * intent, in case the flags on the intent alone are not honoured.
     */
    fun grantUriPermissionToResolvers(intent: Intent, uri: Uri) {
        val context = fragment?.context ?: return
        val resolvers = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (info in resolvers) {
            context.grantUriPermission(
                info.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }
    }

    // ==================== Helper 方法 ====================

    private fun getFileUrisFromIntent(data: Intent?): Array<Uri> {
        // A null intent means no selection, which becomes an empty array and then null for the
        // page.
        if (data == null) return emptyArray()

        val clipData = data.clipData
        // Multiple selection arrives in clipData and takes priority. Example: three picked images
        // give clipData with 3 items, which gives an array of 3 URIs.
        if (clipData != null && clipData.itemCount > 0) {
            return Array(clipData.itemCount) { index -> clipData.getItemAt(index).uri }
        }

        val uri = data.data ?: return emptyArray()
        return arrayOf(uri)
    }

    /**
     * An accept list that is empty after trimming counts as accepting images, so the camera can be
     * offered.
     */
    private fun acceptsImages(acceptTypes: Array<String>): Boolean {
        val normalized = acceptTypes
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() }

        if (normalized.isEmpty()) return true
        if (normalized.isEmpty()) return false

        return normalized.any { type ->
            type == "*/*" || type.startsWith("image/") || type.contains("image/")
        }
    }

    /**
     * Unknown or null params give an empty, single-select, no-capture config, which acceptsImages
     * treats as accepting images.
     */
    private fun parseFileChooserParams(parameter: Any?): FileChooserConfig {
        return when (parameter) {
            is android.webkit.WebChromeClient.FileChooserParams -> FileChooserConfig(
                acceptTypes = parameter.acceptTypes,
                captureEnabled = parameter.isCaptureEnabled,
                allowMultiple = parameter.mode == 1
            )

            is com.tencent.smtt.sdk.WebChromeClient.FileChooserParams -> FileChooserConfig(
                acceptTypes = parameter.acceptTypes,
                captureEnabled = parameter.isCaptureEnabled,
                allowMultiple = parameter.mode == 1
            )

            else -> FileChooserConfig(arrayOf(), false, false)
        }
    }

    /**
     * Used only for logging cancellations; other request types log as empty.
     */
    private fun getPermissionResources(request: Any?): Array<String> {
        return when (request) {
            is PermissionRequest -> request.resources
            is com.tencent.smtt.export.external.interfaces.PermissionRequest -> request.resources
            else -> emptyArray()
        }
    }

    private fun getPageUrl(webView: Any?): String? {
        return when (webView) {
            is android.webkit.WebView -> webView.url
            is WebView -> webView.url
            else -> null
        }
    }

    // ==================== 页面状态 ====================

    fun currentWebView(): Any? {
        // Null when the host is neither fragment type, so dispatchProgressChanged never updates
        // progress UI for it.
        return when (val hostFragment = fragment) {
            is BaseWebViewFragment<*, *> -> hostFragment.webView
            is BaseTbsWebViewFragment<*, *> -> hostFragment.webView
            else -> null
        }
    }

    /**
     * The two fragment types keep the start time under different fields; an unknown host reports
     * 0, which disables load-time logging.
     */
    fun getLoadStartTime(): Long {
        return when (val hostFragment = fragment) {
            is BaseWebViewFragment<*, *> -> hostFragment.webInitTime
            is BaseTbsWebViewFragment<*, *> -> hostFragment.webStartTime
            else -> 0L
        }
    }

    fun resetLoadStartTime() {
        when (val hostFragment = fragment) {
            is BaseWebViewFragment<*, *> -> hostFragment.webInitTime = 0L
            is BaseTbsWebViewFragment<*, *> -> hostFragment.webStartTime = 0L
        }
    }

    /**
     * Only TBS fragments are notified of progress.
     */
    fun updateTbsProgress(progress: Int) {
        val hostFragment = fragment
        if (hostFragment is BaseTbsWebViewFragment<*, *>) {
            hostFragment.onLoadProgress(progress)
        }
    }

    fun updateTitle(title: String) {
        when (val hostFragment = fragment) {
            is BaseWebViewFragment<*, *> -> hostFragment.onTitleChanged(title)
            is BaseTbsWebViewFragment<*, *> -> hostFragment.onTitleChanged(title)
        }
    }

    // ==================== Configuration/Orientation ====================

    fun setOrientation(orientation: Int) {
        // The two fragment types expose differently named orientation methods; an unknown host is
        // left unchanged.
        when (val hostFragment = fragment) {
            is BaseWebViewFragment<*, *> -> hostFragment.toOrientation(orientation)
            is BaseTbsWebViewFragment<*, *> -> hostFragment.setOrientationSafely(orientation)
        }
    }

    /**
     * Fields are cleared first, so a repeated call returns at the early check and the engine
     * callback runs at most once per shown view.
     */
    fun dismissCustomView(notifyDelegate: Boolean) {
        val view = customView
        val callback = customViewCallback
        if (view == null && callback == null) return

        customView = null
        customViewCallback = null

        val activity = fragment?.activity
        view?.let {
            // Removes the view from whatever parent it ended up in; failures are ignored so the
            // flag and orientation are still restored.
            runCatching {
                (it.parent as? ViewGroup)?.removeView(it)
            }
        }
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Always returns to portrait, whatever orientation was in effect before full screen.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        if (notifyDelegate) {
            runCatching { callback?.invoke() }
        }
    }

    // ==================== 资源释放 ====================

    fun onDestroyView() {
        // Order: the pending chooser is answered with null, pending media requests are denied,
        // then any full-screen view is dismissed and the engine is told.
        logInfo("onDestroyView")
        clearPendingFileChooser()
        mediaPermissionHelper?.denyPending()
        dismissCustomView(notifyDelegate = true)
    }

    /**
     * 释放所有资源
     */
    fun release() {
        logInfo("release")
        onDestroyView()

        // Unregistering is wrapped so one failure does not skip the other or the remaining
        // cleanup.
        runCatching { fileChooserLauncher.unregister() }
        runCatching { permissionLauncher.unregister() }

        waitingForPermission = false
        imageFileChooserHelper?.release()
        mediaPermissionHelper?.release()

        h5FileChooserHelper = null
        imageFileChooserHelper = null
        mediaPermissionHelper = null
        drmPermissionHelper = null

        // After this the fragment and delegates resolve to null, so later callbacks only log
        // nothing and return their defaults.
        clientRef.clear()
    }
}
