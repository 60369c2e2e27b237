/*
 * Checks that a GuardedWebView will not load a URL whose host falls under a domain in the beList
 * of the app basic settings. A dialog is shown instead, while other hosts still load. The rules go
 * into DomainGuardHolder before the view is built.
 */
package com.norvovia.ui.web.utils

import android.app.Activity
import android.os.Looper
import com.vellevik.lib_base.bean.AppBasicSettingBean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WebViewDomainGuardTest {

    @After
    fun clearRules() {
        // The holder is one shared instance, so the list is reset and no blocked domain carries
        // into a later test.
        DomainGuardHolder.INSTANCE.update(null)
    }

    @Test
    fun aBlockedDomainIsNotLoadedAndTheUserIsTold() {
        DomainGuardHolder.INSTANCE.update(AppBasicSettingBean(beList = listOf("blocked.test")))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = GuardedWebView(activity)

        // m.blocked.test is a subdomain of the listed blocked.test, so a subdomain is refused as
        // well as the exact host.
        webView.loadUrl("https://m.blocked.test/shop")
        // Runs pending main-looper tasks so that what the guard posted, such as its dialog, has
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(webView).lastLoadedUrl)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("访问受限", shadowOf(dialog).title.toString())

        webView.loadUrl("https://allowed.test/shop")
        assertEquals("https://allowed.test/shop", shadowOf(webView).lastLoadedUrl)
    }
}
