/*
 * Adapts the AgentWeb WebViewClient so that most WebView callbacks are forwarded to a
 * NewWebViewClient, which is built with this object as its FragmentHost. The fragment is only
 * reachable through getFragment, which returns null once the fragment is collected or release has
 * run. The base* methods give the delegate, or any other holder of this object, a route back to
 * the superclass behaviour. That route is needed because a super call can only be made from inside
 * this subclass. The onUrl*, onTitleReceived and onUrlShown overrides are not forwarded and only
 * run the AgentWeb base implementation.
 */
package com.norvovia.ui.web

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Message
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.just.agentweb.WebViewClient
import java.lang.ref.WeakReference

/**
 * @desc   : 持有 Fragment 弱引用的 WebViewClient，回调交由 NewWebViewClient 处理
 */
class FragmentWebViewClient(fragment: BaseWebViewFragment<*, *>) : WebViewClient(), FragmentHost {

    /**
     * Computed once from the simple class name, so getTag returns "FragmentWebViewClient" on every
     * call.
     */
    private val clientTag = FragmentWebViewClient::class.java.simpleName

    /**
     * getFragment reads this on each call, so callers must handle null after the fragment is
     * garbage-collected or after release.
     */
    private val fragmentRef = WeakReference(fragment)
    /**
     * Property initializers run in declaration order, so fragmentRef is already set when `this` is
     * handed to the delegate; moving this line above it would expose a half-built host.
     */
    private val webViewClient = NewWebViewClient(this)

    override fun getFragment() = fragmentRef.get()

    /**
     * Does not detach this client from the WebView, so callbacks still reach the delegate
     * afterwards, but getFragment then returns null.
     */
    fun release() {
        webViewClient.clearClientRef()
        fragmentRef.clear()
    }

    /**
     * The two onReceivedError overloads go to differently named delegate methods: this
     * request-based form goes to onReceivedResourceError, and the legacy code/URL form goes to the
     * delegate's onReceivedError.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        webViewClient.onReceivedResourceError(view, request, error)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // A null result from the delegate lets the WebView load the resource itself; a non-null
        // response is served in its place.
        return webViewClient.interceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
        // The delegate's Boolean is returned unchanged: true stops the WebView from loading the
        // URL, and false lets the load continue.
        return webViewClient.shouldOverrideUrlLoadingRequest(view, request)
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        webViewClient.onReceivedError(view, errorCode, description, failingUrl)
    }

    /**
     * This is the String-based overload, routed to interceptUrlRequest so it stays apart from the
     * request-based interceptRequest.
     */
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        return webViewClient.interceptUrlRequest(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return webViewClient.shouldOverrideUrlLoadingString(view, url)
    }

    override fun onUrlStarted(url: String) {
        super.onUrlStarted(url)
    }

    override fun onUrlFinished(url: String) {
        super.onUrlFinished(url)
    }

    override fun onUrlError(url: String) {
        super.onUrlError(url)
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        webViewClient.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun getTag(): String {
        return clientTag
    }


    override fun onTitleReceived(title: String) {
        super.onTitleReceived(title)
    }

    override fun onUrlShown(url: String) {
        super.onUrlShown(url)
    }

    override fun getDelegate(): FragmentHost {
        return super.getDelegate()
    }

    override fun onFormResubmission(
        view: WebView?,
        dontResend: Message?,
        resend: Message?
    ) {
        webViewClient.onFormResubmission(view, dontResend, resend)
    }


    override fun onLoadResource(view: WebView?, url: String?) {
        webViewClient.onLoadResource(view, url)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        webViewClient.onPageCommitVisible(view, url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        webViewClient.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        webViewClient.onPageStarted(view, url, favicon)
    }

    override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
        webViewClient.onReceivedClientCertRequest(view, request)
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {
        webViewClient.onReceivedHttpAuthRequest(view, handler, host, realm)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        webViewClient.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedLoginRequest(
        view: WebView?,
        realm: String?,
        account: String?,
        args: String?
    ) {
        webViewClient.onReceivedLoginRequest(view, realm, account, args)
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        // Neither this callback nor onRenderProcessGone has a base* counterpart, so the delegate
        // has no route through this class to the superclass handling of SSL errors or renderer
        // loss.
        webViewClient.onReceivedSslError(view, handler, error)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // As with any WebViewClient, returning false here lets the system terminate the app after
        // the render process is gone.
        return webViewClient.onRenderProcessGone(view, detail)
    }

    override fun onSafeBrowsingHit(
        view: WebView?,
        request: WebResourceRequest?,
        threatType: Int,
        callback: SafeBrowsingResponse?
    ) {
        webViewClient.onSafeBrowsingHit(view, request, threatType, callback)
    }

    override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
        webViewClient.onScaleChanged(view, oldScale, newScale)
    }

    override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) {
        webViewClient.onTooManyRedirects(view, cancelMsg, continueMsg)
    }

    override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
        webViewClient.onUnhandledKeyEvent(view, event)
    }

    // base* 方法直接调用父类的实现
    fun baseDoUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean){
        // Calling the public override, such as doUpdateVisitedHistory, from the delegate would
        // loop straight back into the delegate; these wrappers reach the superclass instead and
        // end that cycle.
        super.doUpdateVisitedHistory(view, url, isReload)
    }


    override fun shouldOverrideKeyEvent(
        view: WebView?,
        event: KeyEvent?
    ): Boolean {
        return webViewClient.shouldOverrideKeyEvent(view, event)
    }

    fun baseOnFormResubmission(
        view: WebView?,
        dontResend: Message?,
        resend: Message?
    ){
        super.onFormResubmission(view, dontResend, resend)
    }

    fun baseOnLoadResource(view: WebView?, url: String?){
        super.onLoadResource(view, url)
    }

    fun baseOnPageCommitVisible(view: WebView?, url: String?){
        super.onPageCommitVisible(view, url)
    }

    fun baseOnPageFinished(view: WebView?, url: String?){
        super.onPageFinished(view, url)
    }

    fun baseOnPageStarted(view: WebView?, url: String?, favicon: Bitmap?){
        super.onPageStarted(view, url, favicon)
    }

    fun baseOnReceivedClientCertRequest(
        view: WebView?,
        request: ClientCertRequest?
    ){
        super.onReceivedClientCertRequest(view, request)
    }

    /**
     * Naming differs from the forwarding above: baseOnReceivedErrorCode is the legacy
     * errorCode/description overload, and baseOnReceivedError below is the WebResourceRequest
     * overload.
     */
    fun baseOnReceivedErrorCode(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ){
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    fun baseOnReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ){
        super.onReceivedHttpAuthRequest(view, handler, host, realm)
    }

    fun baseOnReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ){
        super.onReceivedError(view, request, error)
    }

    fun baseOnReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ){
        super.onReceivedHttpError(view, request, errorResponse)
    }

    fun baseOnReceivedLoginRequest(
        view: WebView?,
        realm: String?,
        account: String?,
        args: String?
    ){
        super.onReceivedLoginRequest(view, realm, account, args)
    }

    fun baseOnSafeBrowsingHit(
        view: WebView?,
        request: WebResourceRequest?,
        threatType: Int,
        callback: SafeBrowsingResponse?
    ){
        super.onSafeBrowsingHit(view, request, threatType, callback)
    }

    fun baseOnScaleChanged(view: WebView?, oldScale: Float, newScale: Float){
        super.onScaleChanged(view, oldScale, newScale)
    }

    fun baseOnTooManyRedirects(
        view: WebView?,
        cancelMsg: Message?,
        continueMsg: Message?
    ){
        super.onTooManyRedirects(view, cancelMsg, continueMsg)
    }

    fun baseOnUnhandledKeyEvent(
        view: WebView?,
        event: KeyEvent?
    ){
        super.onUnhandledKeyEvent(view, event)
    }

    fun baseShouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse?{
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * The Url suffix marks the String-based overload, matching baseShouldOverrideUrlLoadingUrl
     * below.
     */
    fun baseShouldInterceptRequestUrl(
        view: WebView?,
        url: String?
    ): WebResourceResponse?{
        return super.shouldInterceptRequest(view, url)
    }

    fun baseShouldOverrideKeyEvent(
        view: WebView?,
        event: KeyEvent?
    ): Boolean{
        return super.shouldOverrideKeyEvent(view, event)
    }

    /**
     * The view is non-null here, matching the request-based shouldOverrideUrlLoading override that
     * this wrapper pairs with.
     */
    fun baseShouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest?
    ): Boolean{
        return super.shouldOverrideUrlLoading(view, request)
    }

    fun baseShouldOverrideUrlLoadingUrl(
        view: WebView?,
        url: String?
    ): Boolean{
        return super.shouldOverrideUrlLoading(view, url)
    }

}
