package com.norvovia.ui.web.tbs

import android.os.Looper
import com.norvovia.R
import com.norvovia.ui.web.AgentActivity
import com.norvovia.ui.web.NewAndroidInterface
import com.tencent.smtt.sdk.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A page opened in the X5 stack (the agent centre page hosts one).
 */
@RunWith(RobolectricTestRunner::class)
class X5WebPageTest {

    @Test
    fun theAgentCentreOpensWithTheAgentIdInItsCookies() {
        val start = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        AgentActivity.start(start, "https://agent.test/center", "agent-9", true)
        val intent = shadowOf(start).nextStartedActivity
        val activity = Robolectric.buildActivity(AgentActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.frame_container) as AgentTbsFragment
        val webView = fragment.webView!!

        assertEquals("https://agent.test/center", webView.url ?: shadowOf(webView.view as android.webkit.WebView).lastLoadedUrl)
        val cookies = CookieManager.getInstance().getCookie("https://agent.test/center")
        assertTrue(cookies, cookies.contains("=agent-9"))
        assertTrue(fragment.androidInterface is NewAndroidInterface)
    }
}
