/*
 * Wraps the com.tencent.smtt.sdk WebView so that each URL load, POST, reload and history move
 * first calls domainGuard.checkNavigation with a source label. A true result drops the call, and
 * otherwise it passes to the superclass. The guard is built on first use with the label "tbs" and
 * a callback that stops loading on this view.
 */
package com.norvovia.ui.web.utils

import android.content.Context
import android.util.AttributeSet
import com.tencent.smtt.sdk.WebView

class GuardedTbsWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : WebView(context, attrs), DomainGuardProvider {
    private val domainGuardLazy = lazy { createDomainGuard(context, this) }
    override val domainGuard: WebViewDomainGuard by domainGuardLazy

    override fun loadUrl(url: String) { if (domainGuard.checkNavigation(url, "loadUrl")) return; super.loadUrl(url) }
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) { if (domainGuard.checkNavigation(url, "loadUrl")) return; super.loadUrl(url, additionalHttpHeaders) }
    override fun goBack() = goBackOrForward(-1)
    override fun goForward() = goBackOrForward(1)
    @Suppress("DEPRECATION") override fun goBackOrForward(steps: Int) { 
        // The target entry is currentIndex plus steps, so index 3 with steps -1 checks entry 2. A
        // null entry or URL skips the check and the move proceeds.
        val h = copyBackForwardList(); val item = h.getItemAtIndex(h.currentIndex + steps)
        if (item?.url?.let { domainGuard.checkNavigation(it, "history") } == true) return
        super.goBackOrForward(steps) 
    }
    override fun postUrl(url: String, postData: ByteArray) { if (domainGuard.checkNavigation(url, "postUrl")) return; super.postUrl(url, postData) }
    override fun reload() { if (domainGuard.checkNavigation(url ?: domainGuard.lastUrl, "reload")) return; super.reload() }
    /**
     * Reading domainGuard builds the guard if it was never used, so reset runs before the
     * superclass destroy.
     */
    override fun destroy() { domainGuard.reset(); super.destroy() }

    companion object {
        private fun stopLoadingAction(instance: GuardedTbsWebView) = instance.stopLoading()
        private fun createDomainGuard(context: Context, instance: GuardedTbsWebView) = 
            WebViewDomainGuard(context, "tbs") { stopLoadingAction(instance) }
    }
}
