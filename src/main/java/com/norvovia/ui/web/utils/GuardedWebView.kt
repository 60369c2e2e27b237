/*
 * Extends the platform android.webkit.WebView so that loads, POSTs, reloads and back/forward moves
 * are each checked by a lazily built WebViewDomainGuard labelled "system". When checkNavigation
 * returns true, the call returns without reaching the superclass.
 */
package com.norvovia.ui.web.utils

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class GuardedWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : WebView(context, attrs), DomainGuardProvider {
    private val domainGuardLazy = lazy { createDomainGuard(context, this) }
    override val domainGuard: WebViewDomainGuard by domainGuardLazy

    override fun loadUrl(url: String) { if (domainGuard.checkNavigation(url, "loadUrl")) return; super.loadUrl(url) }
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) { if (domainGuard.checkNavigation(url, "loadUrl")) return; super.loadUrl(url, additionalHttpHeaders) }
    override fun goBack() = goBackOrForward(-1)
    override fun goForward() = goBackOrForward(1)
    @Suppress("DEPRECATION") override fun goBackOrForward(steps: Int) { 
        // goBack and goForward route here, so every history move checks the URL of the entry at
        // currentIndex plus steps. A null entry is let through.
        val h = copyBackForwardList(); val item = h.getItemAtIndex(h.currentIndex + steps)
        if (item?.url?.let { domainGuard.checkNavigation(it, "history") } == true) return
        super.goBackOrForward(steps) 
    }
    override fun postUrl(url: String, postData: ByteArray) { if (domainGuard.checkNavigation(url, "postUrl")) return; super.postUrl(url, postData) }
    /**
     * When the view has no current URL, the guard's lastUrl is checked instead.
     */
    override fun reload() { if (domainGuard.checkNavigation(url ?: domainGuard.lastUrl, "reload")) return; super.reload() }
    override fun destroy() { domainGuard.reset(); super.destroy() }

    companion object {
        private fun stopLoadingAction(instance: GuardedWebView) = instance.stopLoading()
        /**
         * The callback given to the guard calls stopLoading on this view.
         */
        private fun createDomainGuard(context: Context, instance: GuardedWebView) = 
            WebViewDomainGuard(context, "system") { stopLoadingAction(instance) }
    }
}
