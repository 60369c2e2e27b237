/*
 * Drives the settings screen and the push settings page through Robolectric against a loopback
 * HTTP server. The server answers every request with a plain success body unless a test swaps its
 * dispatcher. Each test opens the activity, reaches SoftwareSettingsFragment in the frame
 * container, taps rows and confirms dialogs. It then checks disk, saved preferences, started
 * activities or toasts. After each test, tearDown clears the shared room flow in
 * LiveRoomsSwitchUtils, takes the controller through pause, stop and destroy, and shuts the
 * server.
 */
package com.norvovia.ui.fragment

import android.os.Looper
import android.widget.TextView
import com.norvovia.R
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.idleUntil
import com.norvovia.latestToastText
import com.norvovia.ui.activity.PushSetActivity
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.ShopSwitchBean
import com.norvovia.loopbackServer
import com.norvovia.ui.activity.SoftwareSettingsActivity
import com.norvovia.ui.login.GuidanceActivity
import com.norvovia.logging.AppLogUploadManager
import com.vellevik.lib_base.base.NormalActivity
import com.vellevik.lib_base.utils.VzanSPUtils
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SoftwareSettingsTest {

    /**
     * The default answer, {"isok":true}, serves every request that a test does not route
     * elsewhere.
     */
    private val server = loopbackServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"isok":true}""")
        }
    }

    /**
     * Held so that tearDown can take down whatever activity open started; it stays null in tests
     * that build their own host.
     */
    private var controller: ActivityController<SoftwareSettingsActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        // The room flow is static, so a room set by one test would otherwise reach the next.
        LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = null
        server.shutdown()
    }

    private fun open(): SoftwareSettingsActivity {
        controller = Robolectric.buildActivity(SoftwareSettingsActivity::class.java).setup()
        val activity = controller!!.get()
        // Runs work the activity posted during setup before the test touches its views.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun SoftwareSettingsActivity.settings() =
        supportFragmentManager.findFragmentById(R.id.frame_container) as SoftwareSettingsFragment

    @Test
    fun clearingTheCacheEmptiesItOnceConfirmed() {
        val activity = open()
        // A 2048-byte file gives the cache a non-zero size before clearing.
        File(activity.cacheDir, "page.bin").writeBytes(ByteArray(2048))
        val page = activity.settings().binding

        page.tvSetLocalCache.performClick()
        // Clearing happens only through the dialog's confirm button, after which the size label
        // reads "0.0B".
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.confirmButton).performClick()

        assertFalse(File(activity.cacheDir, "page.bin").exists())
        assertEquals("0.0B", page.tvCacheSize.text)
    }

    @Test
    fun loggingOutOpensTheGuidancePageAndClosesTheSettings() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", authorization = "Bearer t"))
        val activity = open()

        activity.settings().binding.tvExitLogin.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.confirmButton).performClick()

        assertFalse(VzanSPUtils.isLoggedIn())
        // Finishing may be posted rather than done at once, so the test waits for it before
        // reading the started activity.
        idleUntil { activity.isFinishing }
        assertEquals(GuidanceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun theCosLogRowStartsAnUpload() {
        val page = open().settings().binding
        val attempts = AppLogUploadManager.state.value.attemptId

        page.layoutUploadPlayerLog.performClick()

        // Each tap starts one upload attempt, seen as the attempt id going up by exactly one.
        assertEquals(attempts + 1, AppLogUploadManager.state.value.attemptId)
    }

    @Test
    fun theSwitchesSaveOnlyWhatTheUserTaps() {
        val page = open().settings().binding
        assertFalse(VzanSPUtils.isWebviewUseLocalCache())

        // Setting the switch from code alone saves nothing. Only a change made while the switch is
        // pressed counts, so the test presses it and toggles it off and on again.
        page.swSpFlag.isChecked = true
        assertFalse(VzanSPUtils.isWebviewUseLocalCache())
        page.swSpFlag.isPressed = true
        page.swSpFlag.isChecked = false
        page.swSpFlag.isChecked = true
        assertTrue(VzanSPUtils.isWebviewUseLocalCache())
    }

    @Test
    fun thePersonalInformationEntryOpensItsPage() {
        val activity = open()
        activity.settings().binding.itemPersonalInformationCollection.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NormalActivity::class.java.name, started.component?.className)
        // The page opens as a NormalActivity that names its fragment class in the "fragmentClass"
        // extra.
        assertEquals(InfoCollectionPersonalFragment::class.java.name, started.getStringExtra("fragmentClass"))
    }

    @Test
    fun thePushSettingsPageOpensTheRoomsMessageSettings() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", authorization = "Bearer t"))
        // A logged-in user and a room with a domain host let the page build its web link from that
        // host.
        LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = MainLiveRoomInfo("k", ShopSwitchBean(id = "123"), mDomainHost = "https://room.example")
        val host = Robolectric.buildActivity(PushSetActivity::class.java).setup()
        val activity = host.get()
        val page = activity.supportFragmentManager.findFragmentById(R.id.frame_container) as PushSetH5Fragment

        // The link is loaded after asynchronous work, so the test waits until the shadow web view
        // records one.
        idleUntil { page.webView?.let { shadowOf(it).lastLoadedUrl } != null }
        assertTrue(shadowOf(page.webView!!).lastLoadedUrl.startsWith("https://room.example/live/m/mine/msgSet"))
        host.pause().stop().destroy()
    }

    @Test
    fun theSettingsStayOpenWhenTheMessageSettingRequestFailsAndWhenNoStoreTakesTheRating() {
        // Only the message-setting view request fails with 500; everything else still succeeds.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.endsWith("/app-msg-setting/view")) MockResponse().setResponseCode(500)
                else MockResponse().setBody("""{"isok":true}""")
        }
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Exceptions on the main thread are collected instead of ending the test, so a crash from
        // the failed request shows up as a non-empty list.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        val activity = open()
        idleUntil { server.requestCount > 0 }
        val answered = System.currentTimeMillis()
        // Gives the failed response half a second to be handled before the old handler is put
        // back.
        idleUntil { System.currentTimeMillis() - answered > 500 }
        Thread.currentThread().uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
        // From here on, starting an activity that nothing resolves throws, as on a device with no
        // app store. The rating tap must therefore cope with that and leave the settings open.
        shadowOf(activity.application).checkActivities(true)

        activity.settings().binding.llRateApp.performClick()

        assertFalse(activity.isFinishing)
    }

    @Test
    fun thePushSettingsPageTellsWhenTheRoomNeverLoads() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", authorization = "Bearer t"))
        val host = Robolectric.buildActivity(PushSetActivity::class.java).setup()

        // With no room set, after 16 seconds of looper time the page has given up and shown its
        // failure toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))

        assertEquals("订阅设置加载失败，请稍后重试", latestToastText())
        host.pause().stop().destroy()
    }
}
