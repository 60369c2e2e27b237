/*
 * Adapts the AgentWeb chrome client for one web-view fragment by forwarding every overridden
 * WebChromeClient callback to a NewWebChromeClient delegate built with this instance. Because the
 * delegate receives `this`, it can reach the host fragment through hostFragment(), the log tag
 * through logTag(), and the inherited AgentWeb behaviour through the public super* methods. The
 * fragment is held only weakly, so hostFragment() yields null once the fragment has been collected
 * or cleanupDelegate() has run. The four *Delegate methods at the end pass fragment lifecycle
 * steps on to the delegate.
 */
package com.norvovia.ui.web

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import com.just.agentweb.WebChromeClient as AgentWebChromeClient
import java.lang.ref.WeakReference

/**
 * 管理各Fragment的WebChromeClient.
 */
internal class FragmentChromeClient(fragment: BaseWebViewFragment<*, *>) : AgentWebChromeClient(), WebChromeCallbacks {
    /**
     * The class is final, so this is always the simple name FragmentChromeClient; logTag() hands
     * it to the delegate.
     */
    private val className = FragmentChromeClient::class.java.simpleName
    /**
     * Weak so this client does not keep the fragment alive; get() returns null after garbage
     * collection or after cleanupDelegate() clears it.
     */
    private val fragmentRef: WeakReference<BaseWebViewFragment<*, *>> = WeakReference(fragment)

    // 复用独立出来的WebChromeClient实现
    private val delegate = NewWebChromeClient(this)

    override fun logTag(): String = className

    /**
     * Nullable by design: anything using it, including the delegate, must handle a collected or
     * cleared fragment.
     */
    override fun hostFragment(): BaseWebViewFragment<*, *>? = fragmentRef.get()

    /**
     * The three openFileChooser overloads are told apart on the delegate side by method name:
     * callback only, acceptType only, or acceptType plus capture; the second one carries
     * ValueCallback<Any>, matching the parent overload.
     */
    override fun openFileChooser(callback: ValueCallback<Uri>?) = delegate.onWebkitOpenFileChooser(callback)

    override fun openFileChooser(callback: ValueCallback<Any>?, acceptType: String?) = delegate.onWebkitOpenFileChooserByType(callback, acceptType)

    override fun openFileChooser(callback: ValueCallback<Uri>?, acceptType: String?, capture: String?) = delegate.onWebkitOpenFileChooserWithType(callback, acceptType, capture)

    /**
     * Both video hooks go to delegate methods whose names carry the Tbs prefix; the result is
     * returned to WebView unchanged.
     */
    override fun getDefaultVideoPoster(): Bitmap? = delegate.getTbsDefaultVideoPoster()

    override fun getVideoLoadingProgressView(): View? = delegate.getTbsVideoLoadingProgressView()

    override fun getVisitedHistory(callback: ValueCallback<Array<String>>?) = delegate.onWebkitGetVisitedHistory(callback)

    /**
     * The Boolean goes straight back to WebView; under the WebChromeClient contract, true means
     * the handler takes the new window and must send resultMsg with the new WebView's transport.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean =
        delegate.onWebkitCreateWindow(view, isDialog, isUserGesture, resultMsg)

    override fun onCloseWindow(window: WebView?) = delegate.onWebkitCloseWindow(window)

    /**
     * The JS dialog hooks return the delegate's answer unchanged; a true result means whoever
     * handles it must confirm or cancel the JsResult, or the page's script stays blocked.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
        delegate.onWebkitJsAlert(view, url, message, result)

    override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
        delegate.onWebkitJsBeforeUnload(view, url, message, result)

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
        delegate.onWebkitJsConfirm(view, url, message, result)

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean =
        delegate.onWebkitJsPrompt(view, url, message, defaultValue, result)

    override fun onJsTimeout(): Boolean = delegate.onJsTimeout()

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean =
        delegate.onWebkitConsoleMessage(consoleMessage)

    /**
     * The legacy three-argument console hook returns Unit, unlike the ConsoleMessage overload,
     * whose Boolean tells WebView whether the message was handled.
     */
    override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) =
        delegate.onWebkitLegacyConsoleMessage(message, lineNumber, sourceID)

    override fun onExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        quota: Long,
        estimatedDatabaseSize: Long,
        totalQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater?,
    ) = delegate.onWebkitExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater)

    override fun onGeolocationPermissionsHidePrompt() = delegate.onWebkitGeolocationPermissionsHidePrompt()

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) =
        delegate.onWebkitGeolocationPermissionsShowPrompt(origin, callback)

    override fun onHideCustomView() = delegate.onWebkitHideCustomView()

    override fun onPermissionRequest(request: PermissionRequest?) = delegate.onWebkitPermissionRequest(request)

    override fun onPermissionRequestCanceled(request: PermissionRequest?) =
        delegate.onWebkitPermissionRequestCanceled(request)

    override fun onProgressChanged(view: WebView?, newProgress: Int) =
        delegate.onWebkitProgressChanged(view, newProgress)

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) = delegate.onWebkitReceivedIcon(view, icon)

    /**
     * Unlike most overrides here, both parameters are non-null, so the delegate receives
     * guaranteed values.
     */
    override fun onReceivedTitle(webView: WebView, title: String) =
        delegate.onWebkitReceivedTitle(webView, title)

    override fun onReceivedTouchIconUrl(view: WebView?, url: String?, precomposed: Boolean) =
        delegate.onWebkitReceivedTouchIconUrl(view, url, precomposed)

    override fun onRequestFocus(view: WebView?) = delegate.onWebkitRequestFocus(view)

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) =
        delegate.onWebkitShowCustomView(view, callback)

    /**
     * The orientation overload is routed to a delegate method named WithIndex; the Int passed is
     * the requested orientation.
     */
    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) =
        delegate.onWebkitShowCustomViewWithIndex(view, requestedOrientation, callback)

    /**
     * If the delegate returns true, it must invoke filePathCallback once, with null on cancel;
     * otherwise WebView will not open another chooser.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ): Boolean = delegate.onWebkitShowFileChooser(webView, filePathCallback, fileChooserParams)

    // 直接调用父类实现，绕过delegate
    fun superGetDefaultVideoPoster(): Bitmap? = super.getDefaultVideoPoster()

    /**
     * These super* wrappers run the inherited AgentWeb implementation. Calling the plain override
     * instead would route back into the delegate, and if the delegate made that call itself, it
     * would recurse.
     */
    fun superGetVideoLoadingProgressView(): View? = super.getVideoLoadingProgressView()

    fun superGetVisitedHistory(callback: ValueCallback<Array<String>>?) = super.getVisitedHistory(callback)

    fun superOnCloseWindow(window: WebView?) = super.onCloseWindow(window)

    /**
     * The Line suffix separates the three-argument console overload from superOnConsoleMessage
     * below.
     */
    fun superOnConsoleMessageLine(message: String?, lineNumber: Int, sourceID: String?) =
        super.onConsoleMessage(message, lineNumber, sourceID)

    fun superOnConsoleMessage(consoleMessage: ConsoleMessage?): Boolean = super.onConsoleMessage(consoleMessage)

    fun superOnCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean =
        super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)

    fun superOnExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        quota: Long,
        estimatedDatabaseSize: Long,
        totalQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater?,
    ) = super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater)

    fun superOnGeolocationPermissionsHidePrompt() = super.onGeolocationPermissionsHidePrompt()

    fun superOnGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) =
        super.onGeolocationPermissionsShowPrompt(origin, callback)

    fun superOnHideCustomView() = super.onHideCustomView()

    fun superOnJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
        super.onJsAlert(view, url, message, result)

    fun superOnJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
        super.onJsBeforeUnload(view, url, message, result)

    fun superOnJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
        super.onJsConfirm(view, url, message, result)

    fun superOnJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean =
        super.onJsPrompt(view, url, message, defaultValue, result)

    fun superOnJsTimeout(): Boolean = super.onJsTimeout()

    fun superOnPermissionRequest(request: PermissionRequest?) = super.onPermissionRequest(request)

    fun superOnPermissionRequestCanceled(request: PermissionRequest?) = super.onPermissionRequestCanceled(request)

    fun superOnProgressChanged(view: WebView?, newProgress: Int) = super.onProgressChanged(view, newProgress)

    fun superOnReceivedIcon(view: WebView?, icon: Bitmap?) = super.onReceivedIcon(view, icon)

    fun superOnReceivedTitle(webView: WebView, title: String) = super.onReceivedTitle(webView, title)

    fun superOnReceivedTouchIconUrl(view: WebView?, url: String?, precomposed: Boolean) =
        super.onReceivedTouchIconUrl(view, url, precomposed)

    fun superOnRequestFocus(view: WebView?) = super.onRequestFocus(view)

    fun superOnShowCustomViewWithOrientation(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) =
        super.onShowCustomView(view, requestedOrientation, callback)

    fun superOnShowCustomView(view: View?, callback: CustomViewCallback?) = super.onShowCustomView(view, callback)

    fun superOnShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ): Boolean = super.onShowFileChooser(webView, filePathCallback, fileChooserParams)

    fun superOpenFileChooser(callback: ValueCallback<Uri>?) = super.openFileChooser(callback)

    fun superOpenFileChooserByType(callback: ValueCallback<Any>?, acceptType: String?) = super.openFileChooser(callback, acceptType)

    fun superOpenFileChooserWithCapture(callback: ValueCallback<Uri>?, acceptType: String?, capture: String?) =
        super.openFileChooser(callback, acceptType, capture)

    /**
     * Forwards the view-destroy step only; unlike cleanupDelegate, it leaves the fragment
     * reference intact, so hostFragment() keeps working while the fragment lives.
     */
    fun destroyDelegate() = delegate.onDestroyView()

    /**
     * The reference is cleared only after release() returns, so release() can still reach the
     * fragment through hostFragment(). Afterwards, hostFragment() always yields null and nothing
     * sets it again, so the client cannot regain a host.
     */
    fun cleanupDelegate() {
        delegate.release()
        // 清除Fragment弱引用，避免保留Fragment的View树和Context
        fragmentRef.clear()
    }

    /**
     * Pausing only discards the delegate's pending file chooser state.
     */
    fun pauseDelegate() = delegate.clearPendingFileChooser()

    /**
     * Despite the name, resuming restores nothing here; it only calls clearPendingH5FileChooser on
     * the delegate.
     */
    fun resumeDelegate() = delegate.clearPendingH5FileChooser()
}
