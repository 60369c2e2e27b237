/*
 * Adapts the X5 WebChromeClient callbacks for a fragment-hosted web view by forwarding each
 * overridden callback to a NewWebChromeClient, which receives this instance as its
 * WebChromeCallbacks. The fragment is held only through a WeakReference, so hostFragment returns
 * null once the fragment is collected or after release. Media permission requests arrive
 * separately, through the ChromeExtensionProxy exposed by getExtension, which routes them to
 * onMediaPermissionRequest while its own weak link survives. The super-prefixed methods expose the
 * base WebChromeClient defaults, because calling an override from the delegate would only loop
 * back into it. release tears down the delegate and then clears both weak links.
 */
package com.norvovia.ui.web.tbs

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View

import com.tencent.smtt.export.external.extension.interfaces.IX5WebChromeClientExtension
import com.tencent.smtt.export.external.extension.proxy.ProxyWebChromeClientExtension
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.MediaAccessPermissionsCallback
import com.tencent.smtt.export.external.interfaces.PermissionRequest
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebStorage
import com.tencent.smtt.sdk.WebView
import com.norvovia.ui.web.NewWebChromeClient
import com.norvovia.ui.web.WebChromeCallbacks

import java.lang.ref.WeakReference

/**
 * The fragment parameter is not stored as a property; only the weak reference below keeps it, so
 * this client never keeps the fragment alive on its own.
 */
class FragmentWebChromeClient(fragment: BaseTbsWebViewFragment<*, *>) : WebChromeClient(), WebChromeCallbacks {
    // Routes X5 media permission requests to the owning client while it is still alive.
    class ChromeExtensionProxy(client: FragmentWebChromeClient)
        : ProxyWebChromeClientExtension() {
        /**
         * Weak so that a proxy still referenced elsewhere does not keep the chrome client, and the
         * delegate it owns, reachable.
         */
        private val clientRef: WeakReference<FragmentWebChromeClient> = WeakReference(client)
        override fun onPermissionRequest(
            origin: String?,
            resources: Long,
            callback: MediaAccessPermissionsCallback?
        ): Boolean {
            // Reads the reference once into a local so the null check and the call use the same
            // object; get can turn null between two separate reads once the collector runs or
            // clearClient is called.
            val client = clientRef.get()
            return if (client != null) {
                client.onMediaPermissionRequest(origin, resources, callback)
            } else {
                // Fallback after release or collection: the base extension behaviour answers and
                // its Boolean is returned, so a late request is not silently dropped.
                super.onPermissionRequest(origin, resources, callback)
            }
        }

        /**
         * Exposes the base implementation directly; calling onPermissionRequest here instead would
         * route back into the client and its delegate.
         */
        fun superPermissionRequest(
            origin: String?,
            resources: Long,
            callback: MediaAccessPermissionsCallback?
        ): Boolean = super.onPermissionRequest(origin, resources, callback)

        /**
         * Called from release; afterwards every permission request takes the super fallback in
         * onPermissionRequest.
         */
        fun clearClient() {
            clientRef.clear()
        }

    }
    override fun logTag(): String = FragmentWebChromeClient::class.java.simpleName
    /**
     * Declaration order matters: Kotlin runs property initializers top to bottom, so fragmentRef
     * is already set when chromeClient and extensionProxy receive this during construction.
     */
    val fragmentRef = WeakReference(fragment)
    /**
     * One delegate handles every overridden callback below; it gets this instance so it can reach
     * hostFragment and the super-prefixed defaults.
     */
    val chromeClient = NewWebChromeClient(this)
    /**
     * Created once, so getExtension returns the same proxy on each call and release clears the
     * same proxy it handed out.
     */
    val extensionProxy = ChromeExtensionProxy(this)
    /**
     * Returns null once the fragment has been collected or release has cleared the reference, so
     * callers must handle a missing host.
     */
    override fun hostFragment(): BaseTbsWebViewFragment<*, *>? = fragmentRef.get()

    /**
     * This overload carries no orientation and maps to a different delegate method than the
     * overload below.
     */
    override fun onShowCustomView(
        view: View?,
        callback: IX5WebChromeClient.CustomViewCallback?
    ) {
        chromeClient.onTbsShowCustomView(view, callback)
    }

    override fun onShowCustomView(
        view: View?,
        requestedOrientation: Int,
        callback: IX5WebChromeClient.CustomViewCallback?
    ) {
        // The requested orientation is passed through unchanged; the matching super-side method
        // names the same value index.
        chromeClient.onTbsShowCustomViewWithIndex(view, requestedOrientation, callback)
    }

    override fun getDefaultVideoPoster(): Bitmap? = chromeClient.getTbsDefaultVideoPoster()

    override fun getVideoLoadingProgressView(): View? = chromeClient.getTbsVideoLoadingProgressView()

    override fun getVisitedHistory(callback: ValueCallback<Array<String>>?) {
        chromeClient.onTbsGetVisitedHistory(callback)
    }

    override fun onCloseWindow(window: WebView?) {
        chromeClient.onTbsCloseWindow(window)
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean =
        chromeClient.onTbsConsoleMessage(consoleMessage)

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean = chromeClient.onTbsCreateWindow(view, isDialog, isUserGesture, resultMsg)

    override fun onExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        currentQuota: Long,
        estimatedSize: Long,
        totalUsedQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater?
    ) {
        chromeClient.onTbsExceededDatabaseQuota(
            url,
            databaseIdentifier,
            currentQuota,
            estimatedSize,
            totalUsedQuota,
            quotaUpdater
        )
    }

    override fun onGeolocationPermissionsHidePrompt() {
        chromeClient.onWebkitGeolocationPermissionsHidePrompt()
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissionsCallback?
    ) {
        chromeClient.onTbsGeolocationPermissionsShowPrompt(origin, callback)
    }

    override fun onHideCustomView() {
        chromeClient.onWebkitHideCustomView()
    }

    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean = chromeClient.onTbsJsAlert(view, url, message, result)

    override fun onJsBeforeUnload(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean = chromeClient.onTbsJsBeforeUnload(view, url, message, result)

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean = chromeClient.onTbsJsConfirm(view, url, message, result)

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean = chromeClient.onTbsJsPrompt(view, url, message, defaultValue, result)

    override fun onJsTimeout(): Boolean = chromeClient.onJsTimeout()

    /**
     * Web permission requests arrive here; media access requests with an origin and a resources
     * value come through ChromeExtensionProxy instead.
     */
    override fun onPermissionRequest(request: PermissionRequest?) {
        chromeClient.onTbsPermissionRequest(request)
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        chromeClient.onTbsPermissionRequestCanceled(request)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        chromeClient.onTbsProgressChanged(view, newProgress)
    }

    override fun onReachedMaxAppCacheSize(
        requiredStorage: Long,
        quota: Long,
        quotaUpdater: WebStorage.QuotaUpdater?
    ) {
        chromeClient.onTbsReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater)
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        chromeClient.onTbsReceivedIcon(view, icon)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        chromeClient.onTbsReceivedTitle(view, title)
    }

    override fun onReceivedTouchIconUrl(view: WebView?, url: String?, precomposed: Boolean) {
        chromeClient.onTbsReceivedTouchIconUrl(view, url, precomposed)
    }

    override fun onRequestFocus(view: WebView?) {
        chromeClient.onTbsRequestFocus(view)
    }

    /**
     * The array-of-Uri chooser goes here, the single-Uri form to openFileChooser below; each has
     * its own delegate method and its own super-prefixed default.
     */
    override fun onShowFileChooser(
        view: WebView?,
        callback: ValueCallback<Array<Uri>>?,
        params: FileChooserParams?
    ): Boolean = chromeClient.onTbsShowFileChooser(view, callback, params)

    override fun openFileChooser(
        callback: ValueCallback<Uri>?,
        acceptType: String?,
        capture: String?
    ) {
        chromeClient.onTbsOpenFileChooser(callback, acceptType, capture)
    }

    /**
     * Returns the proxy typed as the X5 extension interface; it routes media permission requests
     * back to onMediaPermissionRequest until release clears its link.
     */
    fun getExtension(): IX5WebChromeClientExtension = extensionProxy

    /**
     * Only tells the delegate its view is gone; unlike release it leaves both weak references in
     * place, so hostFragment and the proxy keep working.
     */
    fun detachChromeClient() {
        chromeClient.onDestroyView()
    }

    /**
     * Target of ChromeExtensionProxy.onPermissionRequest; the delegate's Boolean is returned to
     * the caller unchanged.
     */
    fun onMediaPermissionRequest(
        origin: String?,
        resources: Long,
        callback: MediaAccessPermissionsCallback?
    ): Boolean {
        return chromeClient.onTbsMediaPermissionRequest(origin, resources, callback)
    }

    /**
     * Lets the delegate reach the base extension behaviour without going through the proxy's
     * override, which would call back into onMediaPermissionRequest and recurse.
     */
    fun proxyPermissionRequest(
        origin: String?,
        resources: Long,
        callback: MediaAccessPermissionsCallback?
    ): Boolean {
        return extensionProxy.superPermissionRequest(origin, resources, callback)
    }

    /**
     * The delegate is released first, while hostFragment can still return the fragment if it is
     * alive; the proxy link and the fragment link are cleared after, so from then on media
     * requests take the base fallback and hostFragment returns null.
     */
    fun release() {
        chromeClient.release()
        extensionProxy.clearClient()
        fragmentRef.clear()
    }

    /**
     * Calls clearPendingFileChooser, while resumeClient calls clearPendingH5FileChooser, so
     * pausing and resuming clear different pending choosers on the delegate.
     */
    fun pauseClient() {
        chromeClient.clearPendingFileChooser()
    }

    fun resumeClient() {
        chromeClient.clearPendingH5FileChooser()
    }

    /**
     * From here on, super-prefixed methods call the base WebChromeClient directly; the delegate
     * must use them for defaults, because calling the matching override would send the call back
     * to chromeClient and loop.
     */
    fun superDefaultVideoPoster(): android.graphics.Bitmap? = super.getDefaultVideoPoster()

    fun superVideoLoadingProgressView(): View? = super.getVideoLoadingProgressView()

    fun superGetVisitedHistory(callback: ValueCallback<Array<String>>?) {
        super.getVisitedHistory(callback)
    }

    fun superCloseWindow(window: WebView?) {
        super.onCloseWindow(window)
    }

    fun superConsoleMessage(consoleMessage: ConsoleMessage?): Boolean =
        super.onConsoleMessage(consoleMessage)

    fun superCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean = super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)

    fun superExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        currentQuota: Long,
        estimatedSize: Long,
        totalUsedQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater?
    ) {
        super.onExceededDatabaseQuota(
            url,
            databaseIdentifier,
            currentQuota,
            estimatedSize,
            totalUsedQuota,
            quotaUpdater
        )
    }

    fun superGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt()
    }

    fun superGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissionsCallback?
    ) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)
    }

    fun superHideCustomView() {
        super.onHideCustomView()
    }

    fun superJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean = super.onJsAlert(view, url, message, result)

    fun superJsBeforeUnload(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean = super.onJsBeforeUnload(view, url, message, result)

    fun superJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean = super.onJsConfirm(view, url, message, result)

    fun superJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean = super.onJsPrompt(view, url, message, defaultValue, result)

    fun superJsTimeout(): Boolean = super.onJsTimeout()

    fun superPermissionRequest(request: PermissionRequest?) {
        super.onPermissionRequest(request)
    }

    fun superPermissionRequestCanceled(request: PermissionRequest?) {
        super.onPermissionRequestCanceled(request)
    }

    fun superProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
    }

    fun superReachedMaxAppCacheSize(
        requiredStorage: Long,
        quota: Long,
        quotaUpdater: WebStorage.QuotaUpdater?
    ) {
        super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater)
    }

    fun superReceivedIcon(view: WebView?, icon: android.graphics.Bitmap?) {
        super.onReceivedIcon(view, icon)
    }

    fun superReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
    }

    fun superReceivedTouchIconUrl(view: WebView?, url: String?, precomposed: Boolean) {
        super.onReceivedTouchIconUrl(view, url, precomposed)
    }

    fun superRequestFocus(view: WebView?) {
        super.onRequestFocus(view)
    }

    /**
     * Named index here, but it is the same value the override above receives as
     * requestedOrientation.
     */
    fun superShowCustomViewWithIndex(
        view: View?,
        index: Int,
        callback: IX5WebChromeClient.CustomViewCallback?
    ) {
        super.onShowCustomView(view, index, callback)
    }

    fun superShowCustomViewWithCallback(
        view: View?,
        callback: IX5WebChromeClient.CustomViewCallback?
    ) {
        super.onShowCustomView(view, callback)
    }

    fun superShowFileChooser(
        view: WebView?,
        callback: ValueCallback<Array<Uri>>?,
        params: FileChooserParams?
    ): Boolean = super.onShowFileChooser(view, callback, params)

    /**
     * Single-Uri form of the file chooser default, alongside superShowFileChooser for the array
     * form.
     */
    fun superOpenFileChooser(
        callback: ValueCallback<Uri>?,
        acceptType: String?,
        capture: String?
    ) {
        super.openFileChooser(callback, acceptType, capture)
    }
}
