/*
 * Drives the message page inside NormalActivity under Robolectric and checks which URL its WebView
 * loads as the shared room flow changes. The test logs a user in, seeds a room into
 * LiveRoomsSwitchUtils._mLiveRoomInfoFlow, and opens the page. It then pauses, emits a new room,
 * resumes, and finally emits a room with no link. After every emit it drains the main looper, so
 * the page's collectors have run before the assertions. tearDown empties the flow so later tests
 * start without a room.
 */
package com.norvovia.ui.web

import com.norvovia.forgetOpenActivities
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.vellevik.lib_base.base.NormalActivity
import com.vellevik.lib_base.bean.BottomNaviGaSettingBean
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.VzanSPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The message menu's page: it shows the room's message link, and a link that comes while the page
 * is hidden waits until it shows again.
 */
@RunWith(RobolectricTestRunner::class)
class MessagePageTest {

    @After
    fun tearDown() {
        // The flow is reached through LiveRoomsSwitchUtils, not through this instance, so a room
        // left here would still be there for the next test in the process.
        LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = null
        forgetOpenActivities()
    }

    /**
     * Rooms differ only in mDomainHost and messageLink. An empty link is what drives the page to
     * its empty view in the last step.
     */
    private fun room(id: String, link: String) = MainLiveRoomInfo(
        "k", mNavSetting = BottomNaviGaSettingBean(openDecoration = false, messageLink = link), mDomainHost = id,
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(): ActivityController<NormalActivity> {
        val intent = NormalActivity.createIntent(RuntimeEnvironment.getApplication(), MessageFragment::class.java)
        // setup() takes the activity through create, start and resume. Idling afterwards lets
        // posted work, such as the first load, run before the caller reads lastLoadedUrl.
        return Robolectric.buildActivity(NormalActivity::class.java, intent).setup().also { idle() }
    }

    private fun FragmentActivity.page() = supportFragmentManager.fragments.filterIsInstance<MessageFragment>().single()

    @Test
    fun theRoomsMessageLinkLoadsAndALinkComingWhileHiddenWaitsForTheResume() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", authorization = "Bearer t"))
        LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = room("a", "http://127.0.0.1/message/a")

        val controller = open()
        val page = controller.get().page()
        assertEquals("http://127.0.0.1/message/a", shadowOf(page.webView!!).lastLoadedUrl)
        assertEquals(View.GONE, page.binding.llEmpty.visibility)

        // Pausing before the emit is what makes room b arrive while the page is hidden. The next
        // assertion shows the WebView still holds room a's URL after idling.
        controller.pause()
        LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = room("b", "http://127.0.0.1/message/b")
        idle()
        assertEquals("http://127.0.0.1/message/a", shadowOf(page.webView!!).lastLoadedUrl)

        // Only after resume and an idle does the waiting link b get loaded.
        controller.resume()
        idle()
        assertEquals("http://127.0.0.1/message/b", shadowOf(page.webView!!).lastLoadedUrl)

        // An empty messageLink shows llEmpty, where a link would have been loaded.
        LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = room("c", "")
        idle()
        assertEquals(View.VISIBLE, page.binding.llEmpty.visibility)
    }
}
