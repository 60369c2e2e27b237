/*
 * Tests the room-switch screen against a loopback server whose dispatcher answers by request path.
 * It serves the recent rooms list, the mall check, the room domain and the bottom nav setting,
 * with a plain success body for anything else. The recent rooms body is a field, so a test can
 * make that call fail before the screen starts. Tests wait for the recycler view to show one row,
 * then tap or read it, and check the room held in LiveRoomsSwitchUtils and the activity result.
 */
package com.norvovia.ui.home

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvovia.R
import com.norvovia.idleUntil
import com.norvovia.loopbackServer
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.VzanSPUtils
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShopLiveSwitchActivityTest {

    /**
     * Starts as a single room with id "5"; a test may overwrite it before the screen loads.
     */
    private var recentRooms = """{"isok":true,"dataObj":[{"id":"5","name":"Room 5"}]}"""

    private val server = loopbackServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                when {
                    request.path!!.endsWith("getRecentWatchedLiveRooms") -> recentRooms
                    request.path!!.startsWith("/VNLive/IsAppMallOpen") -> """{"isok":true,"dataObj":{"Id":"5","Name":"Room 5"}}"""
                    request.path!!.startsWith("/VNLive/GetDomain") -> """{"isok":true,"dataObj":"https://room5.example"}"""
                    // Decoration is turned off in the bottom nav answer.
                    request.path!!.contains("get_bottomnaviga_setting") -> """{"isok":true,"data":{"openDecoration":false}}"""
                    else -> """{"isok":true}"""
                }
            )
        }
    }

    @After
    fun tearDown() {
        // The room flow is static and would otherwise leak into later tests.
        LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = null
        server.shutdown()
    }

    /** Lays the list out at a phone's size until it shows one row. */
    private fun awaitOneRow(list: RecyclerView) = idleUntil {
        // A RecyclerView adds child rows only during layout, so each poll measures it and lays it
        // out again at 1080 by 1920.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.childCount == 1
    }

    @Test
    fun aTappedRecentRoomBecomesTheRoomAndIsHandedBack() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", encryId = "e7", authorization = "Bearer t"))
        val controller = Robolectric.buildActivity(ShopLiveSwitchActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.binding.recyclerView

        awaitOneRow(list)
        val row = list.getChildAt(0)
        assertEquals("Room 5", row.findViewById<TextView>(R.id.tvName).text)
        // The id cell shows the room id after an "ID " prefix.
        assertEquals("ID 5", row.findViewById<TextView>(R.id.tvId).text)

        row.performClick()
        idleUntil { activity.isFinishing }
        // The tapped room becomes the current room and is handed back with RESULT_OK under
        // EXTRA_DATA_ID.
        assertEquals("5", LiveRoomsSwitchUtils.getZBId())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("5", shadowOf(activity).resultIntent.getStringExtra(ShopLiveSwitchActivity.EXTRA_DATA_ID))
        // takeRequest with a zero timeout returns null once the queue is empty, which ends the
        // sequence. first throws if no recent rooms request was made.
        val recent = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.first { it.path!!.endsWith("getRecentWatchedLiveRooms") }
        // The request carries the user's encryId "e7" as cookieVal.
        assertTrue(recent.body.readUtf8().contains("cookieVal=e7"))
        controller.pause().stop().destroy()
    }

    @Test
    fun aRoomSwitchedToEarlierIsListedWhenTheRecentRoomsFailToLoad() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", authorization = "Bearer t"))
        VzanSPUtils.setAuditVersion(false)
        // The recent rooms call now fails with a busy message.
        recentRooms = """{"isok":false,"msg":"busy"}"""
        // Switching to room "5" beforehand goes through the mall and domain answers. The room it
        // leaves behind is what the list falls back to.
        runBlocking { LiveRoomsSwitchUtils.doSwitch("5") }

        val controller = Robolectric.buildActivity(ShopLiveSwitchActivity::class.java).setup()
        val list = controller.get().binding.recyclerView
        awaitOneRow(list)
        assertEquals("Room 5", list.getChildAt(0).findViewById<TextView>(R.id.tvName).text)
        controller.pause().stop().destroy()
    }
}
