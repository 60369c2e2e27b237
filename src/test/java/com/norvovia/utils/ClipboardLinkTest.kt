/*
 * Drives IntentUtils.getClipboardData with a FragmentActivity. Text goes onto the system
 * clipboard, route sets the AppMatchLink reply, and the started intent is read from the activity's
 * shadow. The linkType in the reply picks the screen: 0 opens the topic page, 4 and 6 open agent
 * pages. The last link click time is reset before each test and room state is cleared after.
 */
package com.norvovia.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.norvovia.idleUntil
import com.norvovia.loopbackServer
import com.norvovia.ui.web.AgentActivity
import com.norvovia.ui.web.H5TopicLiveActivity
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.VzanSPUtils
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A share text copied in another app is matched by the server when the home screen comes up, and
 * what it stands for opens over the current screen.
 */
@RunWith(RobolectricTestRunner::class)
class ClipboardLinkTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, activity
     * and clipboard.
     */
    private val server = loopbackServer()
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Before
    fun setUp() = forgetLastLinkClick()

    @After
    fun tearDown() {
        server.shutdown()
        // Room state from link handling is cleared so it does not reach the next test.
        LiveRoomsSwitchUtils.clear()
    }

    /**
     * Stands for the home screen coming up. getClipboardData is the call after which the match
     * request to the server is checked.
     */
    private fun copyAndResume(text: String) {
        clipboard.setPrimaryClip(ClipData.newPlainText("", text))
        IntentUtils.getClipboardData()
    }

    /**
     * Sets the only path the server answers; any other path gets 404 from route. ruleType is 1 and
     * zbId is 0 in every reply.
     */
    private fun match(linkType: String, link: String) = server.route(
        "/VNLive/AppMatchLink" to """{"isok":true,"data":{"linkType":"$linkType","ruleType":"1","link":"$link","zbId":"0"}}"""
    )

    @Test
    fun aCopiedTopicTextOpensTheTopicAndIsTakenOffTheClipboard() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", encryId = "e7"))
        match("0", "https://m.example/live/page/5")

        copyAndResume("【直播】复制文案打开 #abc")

        // The screen starts only after the server reply arrives, so the test waits for a recorded
        // start before taking it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val topic = shadowOf(activity).nextStartedActivity
        assertEquals(H5TopicLiveActivity::class.java.name, topic.component?.className)
        assertEquals("https://m.example/live/page/5", topic.getStringExtra(H5TopicLiveActivity.EXTRA_URL))
        val form = server.takeRequest()
        assertEquals("/VNLive/AppMatchLink", form.requestUrl!!.encodedPath)
        // After a match the share text must no longer be on the clipboard, so it is not matched
        // again on the next resume.
        assertEquals("", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
    }

    @Test
    fun agentLinksOpenWithTheUsersOwnOrItsAgentId() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", encryId = "e7"))
        // The agent id a7 is set beside the user's own encryId e7. Link type 4 must open with e7
        // in pageParams and type 6 with a7.
        VzanSPUtils.setAgentEncryId("a7")

        match("4", "https://m.example/agent/4")
        copyAndResume("agent text 4")
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val own = shadowOf(activity).nextStartedActivity
        assertEquals(AgentActivity::class.java.name, own.component?.className)
        assertEquals("e7", own.getStringExtra("pageParams"))

        match("6", "https://m.example/agent/6")
        copyAndResume("agent text 6")
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("a7", shadowOf(activity).nextStartedActivity.getStringExtra("pageParams"))
    }

    @Test
    fun aTopicTextOfALoggedOutUserOpensNothing() {
        // This test saves no user before the match, so the matched topic link must open nothing.
        match("0", "https://m.example/live/page/5")

        copyAndResume("【直播】复制文案打开 #abc")

        // The request count shows that the match was asked for. The short sleep then gives any
        // start that followed the reply time to be recorded before the null check.
        idleUntil { server.requestCount >= 1 }
        Thread.sleep(200)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
