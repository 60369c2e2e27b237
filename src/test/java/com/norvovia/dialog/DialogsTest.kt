/*
 * Robolectric tests of the app's dialogs and two helpers the dialogs rely on. Each test gets a
 * fresh FragmentActivity that is destroyed after the test. The tests cover these cases: a topic
 * dialog for a signed-out user saving its link for after login, the teen-mode password dialog
 * turning the mode on and off, and a styled message closing before its confirm callback runs. They
 * also cover slider session tokens and timeouts, query parsing of the slider page's failure link,
 * and a WeChat authorization that trades the returned code for a saved login.
 */
package com.norvovia.dialog

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.norvovia.R
import com.norvovia.answer
import com.norvovia.base.WechatResponseEvent
import com.norvovia.idleUntil
import com.norvovia.loopbackServer
import androidx.lifecycle.lifecycleScope
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.vellevik.lib_base.utils.ClickThrottle
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.latestToastText
import com.norvovia.utils.TeenModeManager
import com.vellevik.lib_base.utils.URLsUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    /**
     * JUnit builds a new test instance for each test, so every test starts with its own resumed
     * activity.
     */
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()

    @After
    fun tearDown() {
        // Walking the activity down to destroyed also removes any dialog fragments still added to
        // it.
        controller.pause().stop().destroy()
    }

    @Test
    fun aLoggedOutUserKeepsTheLiveTopicForAfterLogin() {
        // The stored login path comes from the second argument, not from the bean's liveUrl, and
        // the room id comes from the bean's zbId.
        val dialog = H5TopicInDialog.newInstance(HistoryTopicBean(liveUrl = "https://room.example/live/5", zbId = "88", title = "Live"), "https://room.example/t/5")
        dialog.show(activity.supportFragmentManager, "topic")
        shadowOf(Looper.getMainLooper()).idle()

        // The signed-out label tells the user to log in first; the click below saves the topic
        // instead of opening it.
        assertEquals("先登录再查看", dialog.binding.btnWatch.text)
        dialog.binding.btnWatch.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("https://room.example/t/5", VzanSPUtils.getTopicLoginPath())
        assertEquals("88", VzanSPUtils.getTopicLoginPathZbid())
        // The click dismisses the dialog after saving the path.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun teenModeTurnsOnWithANewPasswordAndOffOnlyWithThatPassword() {
        // Each attempt opens a new dialog, types the password and confirms. Idling after the
        // confirm lets the toast and the mode change land before the asserts read them.
        fun enter(password: String) {
            val dialog = TeenagerPasswordInputDialog()
            dialog.show(activity.supportFragmentManager, "teen")
            shadowOf(Looper.getMainLooper()).idle()
            dialog.binding.etPassword.setText(password)
            dialog.binding.tvConfirm.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // "12a" is not four digits, so it is rejected with a toast and the mode stays off.
        enter("12a")
        assertEquals("请输入4位数字密码", latestToastText())
        assertFalse(TeenModeManager.isTeenModeEnabled)

        // With the mode off, a valid password sets the password and turns the mode on, as
        // TeenModeManager.isTopicShow shows.
        enter("2468")
        assertTrue(TeenModeManager.isTopicShow)
        // With the mode on, a different password is refused and the mode stays on.
        enter("1357")
        assertEquals("密码错误", latestToastText())
        assertTrue(TeenModeManager.isTeenModeEnabled)
        // Only the password set at 158 turns the mode off.
        enter("2468")
        assertFalse(TeenModeManager.isTeenModeEnabled)
    }

    @Test
    fun aStyledMessageClosesBeforeItsAnswerRuns() {
        // Stays null if onConfirm never runs; false means it ran after the dialog had closed.
        var dialogOpenAtConfirm: Boolean? = null
        MessageDialog.showStyledMessage(activity, "提示", "是否清空缓存？", onConfirm = {
            dialogOpenAtConfirm = org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing
        })
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        dialog.findViewById<android.widget.TextView>(R.id.confirmButton).performClick()

        assertEquals(false, dialogOpenAtConfirm)
    }

    @Test
    fun aSliderSessionAnswersOnlyItsCurrentToken() {
        val sessions = SliderValidationSession()
        val first = sessions.begin(1_000)
        // Beginning a new session supersedes the first, so the first token no longer verifies and
        // cannot be marked failed.
        val second = sessions.begin(2_000)

        assertFalse(sessions.verify(first))
        assertFalse(sessions.markFailed(first))
        // The timeout counts from the session's begin time: the session began at 2 000, is still
        // live at 21 999 and is timed out at 22 000, a 20 000 ms window that ends inclusively.
        assertFalse(sessions.isTimedOut(second, 21_999))
        assertTrue(sessions.isTimedOut(second, 22_000))
        assertTrue(sessions.markFailed(second))
        // A token marked failed can no longer verify; only a newly begun session can.
        assertFalse(sessions.verify(second))
        // A failed check is tried again as a new session.
        assertTrue(sessions.verify(sessions.begin(30_000)))
    }

    @Test
    fun theSliderPagesFailureMessageIsReadFromItsLink() {
        // Percent escapes and "+" are decoded into the value, a key without "=" maps to "", and
        // the "#top" fragment is dropped from the last value.
        assertEquals(
            mapOf("msg" to "验证失败 请重试", "code" to ""),
            URLsUtils.URLRequest("https://x.example/app_slidverify.failed?msg=%E9%AA%8C%E8%AF%81%E5%A4%B1%E8%B4%A5+%E8%AF%B7%E9%87%8D%E8%AF%95&code#top"),
        )
    }

    @Test
    fun aWeChatAuthorizationExchangesTheCodeWeChatReturnsAndSavesTheLogin() {
        // The server is local to this test because it is the only test in this class that makes a
        // request.
        val server = loopbackServer()
        // The login answer whose user id 5 is expected to be saved.
        server.answer("""{"isok":true,"dataObj":{"id":"5","unionid":"u5","needChangeUserInfo":true,"authorization":"Bearer w5"}}""")
        try {
            var authorized: Boolean? = null
            // showDialog suspends until the user's choice resolves, so it runs in the activity's
            // scope and the test polls the captured result.
            activity.lifecycleScope.launch { authorized = WeChatAuthorizationDialog.showDialog("授权") }
            shadowOf(Looper.getMainLooper()).idle()
            // Clicks are throttled app-wide from the last accepted one, which an earlier test
            // may have left ahead of this test's clock.
            ClickThrottle.lastCheckTime = 0
            // Runs the dialog's pending work and moves the clock one second past the reset
            // throttle time, so the following click is accepted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Confirming starts the WeChat request and leaves showDialog waiting for the response
            // event posted below.
            ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(R.id.confirmButton).performClick()

            // What the WeChat entry activity posts when the user agrees there.
            EventBus.getDefault().post(WechatResponseEvent.from(SendAuth.Resp().apply { code = "wx-code" }))
            idleUntil { authorized != null }

            assertEquals(true, authorized)
            // The code from WeChat's response is sent to the server as payCode in the request
            // body.
            assertTrue(server.takeRequest().body.readUtf8().contains("payCode=wx-code"))
            assertEquals("5", VzanSPUtils.getUserId())
        } finally {
            // Shut down in finally, so a failed assert does not leave the server running into
            // later tests.
            server.shutdown()
        }
    }
}
