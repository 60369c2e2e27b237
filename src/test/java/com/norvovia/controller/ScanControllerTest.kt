/*
 * Robolectric tests of how a scanned code is handled. A loopback server answers the link-match
 * request and then the bind request in the order they are queued. A sink on the default EventBus
 * records the code of every MessageEvent posted. A code whose room is the current one is bound at
 * once, and one page event is posted. A code of another room first opens a dialog naming that
 * room, and nothing is bound or posted while the dialog waits.
 */
package com.norvovia.controller

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.norvovia.R
import com.norvovia.answer
import com.norvovia.idleUntil
import com.norvovia.loopbackServer
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.vellevik.lib_base.bean.MessageEvent
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import com.norvovia.latestToastText

@RunWith(RobolectricTestRunner::class)
class ScanControllerTest {

    /**
     * Collects the code of each MessageEvent posted while it is registered, so a test can check
     * which page events a scan produced and in what order.
     */
    class Sink {
        val codes = mutableListOf<Int>()

        @Subscribe
        fun onMessage(event: MessageEvent<*>) {
            codes += event.code
        }
    }

    private val server = loopbackServer()
    /**
     * Registered as the test instance is built and unregistered in tearDown, so each test sees
     * only the events posted during that test.
     */
    private val sink = Sink().also { EventBus.getDefault().register(it) }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(sink)
        server.shutdown()
    }

    @Test
    fun anAgentCodeOfThisRoomBindsTheUserAndTellsThePages() = runBlocking {
        val room = LiveRoomsSwitchUtils.getZBId()
        // Queued answers are consumed in order: this one answers the match request and the next
        // one answers the bind request.
        server.answer("""{"isok":true,"data":{"linkType":"3","link":"https://m.example/agent/9","zbId":"0"}}""")
        server.answer("""{"isok":true}""")
        var bound = false

        ScanController.handleScan("https://m.example/agent/9", "0", room, null, object : ScanController.ScanCallback {
            override fun onSuccess() {
                bound = true
            }
        })

        assertTrue(bound)
        // Exactly one event is expected, so a second post or a different code fails the test.
        assertEquals(listOf(655378), sink.codes)
        // The match request must come first; takeRequest returns requests in the order the server
        // received them.
        assertEquals("/VNLive/AppMatchLink", server.takeRequest().requestUrl!!.encodedPath)
        val bind = server.takeRequest()
        assertEquals("/health/v1/h5/agent/scanAppCode", bind.requestUrl!!.encodedPath)
        val body = bind.body.readUtf8()
        // The bind body carries the scanned path and the current room id taken from
        // LiveRoomsSwitchUtils, not the "0" zbId of the match answer.
        assertTrue(body, body.contains("\"path\":\"https://m.example/agent/9\"") && body.contains("\"zbId\":\"$room\""))
    }

    @Test
    fun aCodeOfAnotherRoomAsksBeforeBindingAndARefusedMatchShowsItsMessage() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The match names room 12 with isDifferentZb "1", so the scan is for another room and a
        // confirmation dialog opens instead of a bind.
        server.answer("""{"isok":true,"data":{"linkType":"3","link":"L","zbId":"12","linkAttr":{"isDifferentZb":"1","zbName":"星河"}}}""")
        server.answer("""{"isok":false,"msg":"二维码已失效"}""")

        runBlocking { ScanController.handleScan("L", "0", LiveRoomsSwitchUtils.getZBId(), activity) }
        // The dialog appears after the scan call returns, so the test idles until one exists
        // before reading its title.
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val title = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.titleView).text.toString()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // This second scan gets the queued refusal, whose msg is expected as the toast.
        runBlocking { ScanController.handleScan("M", "0", LiveRoomsSwitchUtils.getZBId(), activity) }

        assertTrue(title, title.contains("星河"))
        // Two requests in all, one match per scan: the unanswered dialog of the first scan sent no
        // bind request.
        assertEquals(2, server.requestCount)
        assertEquals("二维码已失效", latestToastText())
        // Neither a waiting dialog nor a refused match posts a page event.
        assertTrue(sink.codes.isEmpty())
    }
}
