/*
 * Checks the Tencent X5 (TBS) page fragments under Robolectric, where each X5 WebView wraps a
 * system WebView reached through its view property. open seeds a logged-in user and a room with
 * mall, shop and message links, then starts the given fragment in NormalActivity, so each loaded
 * URL comes from that room. The loaded helper prefers the X5 url and falls back to the wrapped
 * view's shadow. The agent test starts AgentActivity through its own start method and reads
 * cookies through the X5 CookieManager.
 */
package com.norvovia.ui.web.tbs

import com.norvovia.forgetOpenActivities
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.norvovia.R
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.ui.web.AgentActivity
import com.norvovia.ui.web.NewAndroidInterface
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.base.NormalActivity
import com.vellevik.lib_base.bean.BottomNaviGaSettingBean
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.ShopSwitchBean
import com.vellevik.lib_base.utils.VzanSPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Pages opened in the X5 stack: the agent centre, and the menus' pages, each loading the page its
 * room or link names.
 */
@RunWith(RobolectricTestRunner::class)
class X5WebPageTest {

    @After
    fun tearDown() {
        LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = null
        forgetOpenActivities()
    }

    /**
     * url can be null under Robolectric, so the wrapped system view's last loaded URL is used
     * instead.
     */
    private fun WebView.loaded() = url ?: shadowOf(view as android.webkit.WebView).lastLoadedUrl

    /** Opens menu page [F] for a logged-in user in room 123, as the settings page opens a link. */
    private inline fun <reified F : BaseTbsWebViewFragment<*, *>> open(args: Bundle? = null): WebView {
        // Seeding happens inside open, so each call in a test re-stores the same user and room
        // before its page starts.
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", authorization = "Bearer t"))
        LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = MainLiveRoomInfo(
            "k",
            ShopSwitchBean(id = "123", mallUrl = "http://127.0.0.1/mall/123", shopUrl = "http://127.0.0.1/shop/123"),
            BottomNaviGaSettingBean(openDecoration = false, shopLink = "shop", messageLink = "http://127.0.0.1/message/123"),
            mDomainHost = "http://127.0.0.1/",
        )
        val intent = NormalActivity.createIntent(RuntimeEnvironment.getApplication(), F::class.java, args)
        val activity = Robolectric.buildActivity(NormalActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Returns the X5 WebView rather than the fragment, so tests read its url and settings
        // directly.
        return activity.supportFragmentManager.fragments.filterIsInstance<F>().single().webView!!
    }

    @Test
    fun theMenuPagesLoadWhatTheirRoomNames() {
        assertEquals("http://127.0.0.1/mall/123", open<TbsH5HomeFragment>().loaded())
        assertEquals("http://127.0.0.1/mall/123", open<TbsShopMainFragment>().loaded())
        // The mall menu loads shopUrl, while the home and shop menus load mallUrl.
        assertEquals("http://127.0.0.1/shop/123", open<TbsMallMainFragment>().loaded())
        // The message page loads the room's messageLink unchanged.
        assertEquals("http://127.0.0.1/message/123", open<TbsMessageFragment>().loaded())
        assertEquals("http://127.0.0.1/live/m/mine/index?zbid=123", open<TbsWeFragment>().loaded())
        val link = Bundle().apply { putString("url", "http://127.0.0.1/link/5") }
        assertEquals("http://127.0.0.1/link/5", open<TbsOpenLinkFragment>(link).loaded())
    }

    @Test
    fun thePagesUserAgentIsTheStockOneWithThePagesMarksAndTheAppsOnce() {
        // A fresh system WebView supplies the stock user agent the page's agent is compared
        // against.
        val stock = android.webkit.WebView(RuntimeEnvironment.getApplication()).settings.userAgentString
        val link = Bundle().apply { putString("url", "http://127.0.0.1/link/5") }
        val agent = open<TbsOpenLinkFragment>(link).settings.userAgentString

        // Expected shape: stock agent, space, hideMainBottomMenu, space, then the app's webUA as
        // the final part.
        assertTrue(agent, agent.startsWith(stock + " hideMainBottomMenu "))
        // windowed(stock.length) slides over every substring as long as the stock agent. Exactly
        // one match shows the stock part was not added twice.
        assertEquals(agent, 1, agent.windowed(stock.length).count { it == stock })
        assertTrue(agent, agent.endsWith(" " + com.norvovia.utils.WebViewConfig.webUA))
    }

    @Test
    fun aWeChatPaymentLinkIsHandedToWeChat() {
        val webView = open<TbsOpenLinkFragment>(Bundle().apply { putString("url", "http://127.0.0.1/pay") })
        val system = webView.view as android.webkit.WebView

        // Returning true means the client took the weixin: link instead of loading it in the page.
        assertTrue(shadowOf(system).webViewClient.shouldOverrideUrlLoading(system, "weixin://wap/pay?prepayid=9"))

        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The started VIEW intent carries the same weixin: URL, prepay id included, as its data.
        assertEquals("weixin://wap/pay?prepayid=9", started.dataString)
    }

    @Test
    fun theAgentCentreOpensWithTheAgentIdInItsCookies() {
        // A bare Activity serves only as the caller. start records its intent there, and that
        // intent is then replayed into AgentActivity.
        val start = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        AgentActivity.start(start, "https://agent.test/center", "agent-9", true)
        val intent = shadowOf(start).nextStartedActivity
        val controller = Robolectric.buildActivity(AgentActivity::class.java, intent).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.frame_container) as AgentTbsFragment
        val webView = fragment.webView!!

        assertEquals("https://agent.test/center", webView.url ?: shadowOf(webView.view as android.webkit.WebView).lastLoadedUrl)
        val cookies = CookieManager.getInstance().getCookie("https://agent.test/center")
        // Only the value is checked, so this test does not fix the cookie's name.
        assertTrue(cookies, cookies.contains("=agent-9"))
        assertTrue(fragment.androidInterface is NewAndroidInterface)

        // Back, after leaving the app and coming back, goes back in the page.
        val systemView = shadowOf(webView.view as android.webkit.WebView)
        // Two history entries give the page somewhere to go back to.
        systemView.pushEntryToHistory("https://agent.test/center")
        systemView.pushEntryToHistory("https://agent.test/next")
        // pause().resume() stands for leaving the app and returning before back is pressed.
        controller.pause().resume()
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        // Exactly one goBack on the wrapped view, with the activity still open, shows the press
        // went back within the page.
        assertEquals(1, systemView.goBackInvocations)
    }
}
