/*
 * Adapts X5 WebViewClient callbacks for a fragment-hosted web view by forwarding each overridden
 * callback to a NewWebViewClient, which receives this instance as its FragmentHost. The fragment
 * is reachable only through a WeakReference, so getFragment returns null after collection or
 * release. The super-prefixed methods expose the base WebViewClient defaults for the delegate to
 * fall back on, since calling an override instead would re-enter the delegate. Interception
 * results from the delegate are cast to the X5 WebResourceResponse here before being returned.
 */
package com.norvovia.ui.web.tbs

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent

import com.tencent.smtt.export.external.interfaces.ClientCertRequest
import com.tencent.smtt.export.external.interfaces.HttpAuthHandler
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.norvovia.ui.web.NewWebViewClient
import com.norvovia.ui.web.FragmentHost

import java.lang.ref.WeakReference

/**
 * The fragment parameter is not stored as a property; only the weak reference below keeps it, so
 * this client never holds the fragment strongly.
 */
class FragmentWebViewClient(fragment: BaseTbsWebViewFragment<*, *>) : WebViewClient(), FragmentHost {
     override fun getTag(): String = FragmentWebViewClient::class.java.simpleName
     /**
      * Declared before viewClient so it is already initialized when viewClient receives this
      * during construction, since Kotlin runs property initializers in declaration order.
      */
     val fragmentRef = WeakReference(fragment)
     val viewClient = NewWebViewClient(this)
     override fun getFragment(): BaseTbsWebViewFragment<*, *>? = fragmentRef.get()
     /**
      * Error form with a numeric code and a failing URL; the request-based form below goes to
      * onReceivedResourceError on the delegate instead.
      */
     override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
         viewClient.onReceivedError(view, errorCode, description, failingUrl)
     }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        // The as cast lets a null result through unchanged, but throws ClassCastException if the
        // delegate returns a non-null object of another type.
        return viewClient.interceptUrlRequest(view, url) as WebResourceResponse?
    }

     override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
         viewClient.shouldOverrideUrlLoadingString(view, url)

     override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
         viewClient.onReceivedResourceError(view, request, error)
     }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return viewClient.interceptRequest(view, request) as WebResourceResponse?
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return viewClient.shouldOverrideUrlLoadingRequest(view, request)
    }

    /**
     * Three interception overloads exist (URL, request, and request plus Bundle), and each maps to
     * its own delegate method and its own super-prefixed default below.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
        extraData: Bundle?
    ): WebResourceResponse? = viewClient.interceptRequestWithBundle(view, request, extraData) as WebResourceResponse?

    fun release() {
        // Clears the delegate's link back first, then the fragment link, so getFragment returns
        // null afterwards; the delegate gets no separate teardown call here.
        viewClient.clearClientRef()
        fragmentRef.clear()
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        viewClient.doUpdateVisitedHistory(view, url, isReload)
    }

    /**
     * Super-prefixed methods call the base WebViewClient directly so the delegate can get default
     * behaviour; the matching override would route back into viewClient.
     */
    fun superDoUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    /**
     * The url and blankScreenType are passed through unchanged; superDetectedBlankScreen below
     * gives the base handling.
     */
    override fun onDetectedBlankScreen(url: String?, blankScreenType: Int) {
        viewClient.detectedBlankScreen(url, blankScreenType)
    }

    fun superDetectedBlankScreen(url: String?, blankScreenType: Int) {
        super.onDetectedBlankScreen(url, blankScreenType)
    }

    override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
        viewClient.onFormResubmission(view, dontResend, resend)
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        viewClient.onLoadResource(view, url)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        viewClient.onPageCommitVisible(view, url)
    }

    /**
     * onPageFinished and onPageStarted declare a non-null WebView, so a null view fails Kotlin's
     * parameter null check before the delegate is reached.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        viewClient.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
        viewClient.onPageStarted(view, url, favicon)
    }

    override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
        viewClient.onReceivedClientCertRequest(view, request)
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {
        viewClient.onReceivedHttpAuthRequest(view, handler, host, realm)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        response: WebResourceResponse?
    ) {
        viewClient.onReceivedHttpError(view, request, response)
    }

    override fun onReceivedLoginRequest(view: WebView?, account: String?, realm: String?, args: String?) {
        viewClient.onReceivedLoginRequest(view, account, realm, args)
    }

    /**
     * The handler is declared non-null here, unlike the other parameters, so the delegate always
     * receives one to proceed or cancel with.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
        viewClient.onReceivedSslError(view, handler, error)
    }

    /**
     * The delegate's Boolean is returned as is and decides whether the loss of the render process
     * counts as handled.
     */
    override fun onRenderProcessGone(
        view: WebView?,
        detail: WebViewClient.RenderProcessGoneDetail?
    ): Boolean = viewClient.onRenderProcessGone(view, detail)

    override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
        viewClient.onScaleChanged(view, oldScale, newScale)
    }

    override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) {
        viewClient.onTooManyRedirects(view, cancelMsg, continueMsg)
    }

    override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
        viewClient.onUnhandledKeyEvent(view, event)
    }

    fun superFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
        super.onFormResubmission(view, dontResend, resend)
    }

    fun superLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
    }

    fun superPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
    }

    fun superPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
    }

    fun superPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    fun superReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
        super.onReceivedClientCertRequest(view, request)
    }

    fun superReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    fun superReceivedErrorForRequest(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
    }

    fun superReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm)
    }

    fun superReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, response)
    }

    fun superReceivedLoginRequest(view: WebView?, realm: String?, account: String?, args: String?) {
        super.onReceivedLoginRequest(view, realm, account, args)
    }

    fun superScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
        super.onScaleChanged(view, oldScale, newScale)
    }

    fun superTooManyRedirects(view: WebView?, dontResend: Message?, resend: Message?) {
        super.onTooManyRedirects(view, dontResend, resend)
    }

    fun superUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
        super.onUnhandledKeyEvent(view, event)
    }

    /**
     * These three interception defaults mirror the three overrides above and return the base
     * response, which may be null.
     */
    fun superShouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? = super.shouldInterceptRequest(view, request)

    fun superShouldInterceptRequestWithBundle(
        view: WebView?,
        request: WebResourceRequest?,
        extraData: Bundle?
    ): WebResourceResponse? = super.shouldInterceptRequest(view, request, extraData)

    fun superShouldInterceptRequestForUrl(view: WebView?, url: String?): WebResourceResponse? =
        super.shouldInterceptRequest(view, url)

     /**
      * Key events go to the delegate first; superShouldOverrideKeyEvent below gives the base
      * answer.
      */
     override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean =
         viewClient.shouldOverrideKeyEvent(view, event)

    fun superShouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean =
        super.shouldOverrideKeyEvent(view, event)

    /**
     * The two override-loading defaults match the request and URL overloads above, one each.
     */
    fun superShouldOverrideUrlLoadingRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean = super.shouldOverrideUrlLoading(view, request)

    fun superShouldOverrideUrlLoadingForUrl(view: WebView?, url: String?): Boolean =
        super.shouldOverrideUrlLoading(view, url)
}
