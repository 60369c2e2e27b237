/*
 * Opens each web menu page in NormalActivity, and the topic page in H5TopicLiveActivity, then
 * checks the URL its system WebView loaded. Before each test, logIn stores a user and a room with
 * shop id 123, a mall URL and a domain host, and tearDown clears that shared room flow. Page
 * behaviour is reached through the page's android JavaScript interface. The main looper is drained
 * before views are checked.
 */
package com.norvovia.ui.web

import com.norvovia.forgetOpenActivities
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.vellevik.lib_base.base.NormalActivity
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.ShopSwitchBean
import com.vellevik.lib_base.utils.VzanSPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The menus' pages and the topic page in the system WebView: each loads the page its room or link
 * names, and answers its page's top-bar and short-play calls.
 */
@RunWith(RobolectricTestRunner::class)
class WebTabPagesTest {

    @Before
    fun logIn() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", authorization = "Bearer t"))
        LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = MainLiveRoomInfo(
            "k", ShopSwitchBean(id = "123", mallUrl = "http://127.0.0.1/mall/123"), mDomainHost = "http://127.0.0.1/",
        )
    }

    @After
    fun tearDown() {
        LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = null
        forgetOpenActivities()
    }

    /**
     * reified F lets one helper open any web page type and find it by class; single() fails if the
     * activity holds none or more than one.
     */
    private inline fun <reified F : BaseWebViewFragment<*, *>> open(args: Bundle? = null): F {
        val intent = NormalActivity.createIntent(RuntimeEnvironment.getApplication(), F::class.java, args)
        val activity = Robolectric.buildActivity(NormalActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<F>().single()
    }

    /**
     * Defined on any Fragment but casts, so it only suits BaseWebViewFragment pages.
     */
    private fun Fragment.loaded() = shadowOf((this as BaseWebViewFragment<*, *>).webView!!).lastLoadedUrl

    @Test
    fun theDecoratedHomeLoadsTheRoomsMallOnceShown() {
        // The home page and the shop menu both load the room's mallUrl as is.
        val page = open<H5HomeFragment>()
        assertEquals("http://127.0.0.1/mall/123", page.loaded())
        assertEquals(View.GONE, page.binding.ivMallHint.visibility)
    }

    @Test
    fun theShopMenuLoadsTheRoomsMall() {
        val page = open<ShopMainFragment>()
        assertEquals("http://127.0.0.1/mall/123", page.loaded())
        assertEquals(View.GONE, page.binding.ivEmpty.visibility)
    }

    @Test
    fun theMineMenuLoadsTheRoomsMinePage() {
        assertEquals("http://127.0.0.1/live/m/mine/index?zbid=123", open<WeFragment>().loaded())
    }

    @Test
    fun anOpenedLinkLoadsItsUrlAndItsPageMayHideTheTopBar() {
        val page = open<OpenLinkFragment>(Bundle().apply { putString("url", "http://127.0.0.1/link/5") })
        assertEquals("http://127.0.0.1/link/5", page.loaded())

        (shadowOf(page.webView!!).getJavascriptInterface("android") as NewAndroidInterface).setTopBarVisible("0")
        // The "0" argument hides the top bar, and the looper is drained before rlTop is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, page.binding.rlTop.visibility)
    }

    @Test
    fun aTopicPageClosesWhenItsPageAsksForTheShortPlays() {
        val intent = Intent(RuntimeEnvironment.getApplication(), H5TopicLiveActivity::class.java)
            .putExtra(H5TopicLiveActivity.EXTRA_URL, "http://127.0.0.1/topic/9")
        val activity = Robolectric.buildActivity(H5TopicLiveActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The topic activity hosts an OpenLinkFragment, which loads the EXTRA_URL link.
        val page = activity.supportFragmentManager.fragments.filterIsInstance<OpenLinkFragment>().single()
        assertEquals("http://127.0.0.1/topic/9", page.loaded())

        (shadowOf(page.webView!!).getJavascriptInterface("android") as NewAndroidInterface).go2watchShortPlay()
        shadowOf(Looper.getMainLooper()).idle()

        // Asking for the short plays finishes the whole topic activity, not just the page.
        assertEquals(true, activity.isFinishing)
    }
}
