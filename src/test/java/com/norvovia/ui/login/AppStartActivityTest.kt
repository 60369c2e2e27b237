/*
 * Exercises the launch screen's routing: the privacy dialog before consent, the tick needed before
 * agreeing, and the three-refusal exit. It also covers routing by login once consent is saved, the
 * two-second splash outside audit, and a payment return link. Each test builds AppStartActivity
 * with an optional intent and runs the main looper so posted work is done. It then reads the next
 * started activity, the dialog from ShadowDialog, the latest toast or saved preferences.
 */
package com.norvovia.ui.login

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView
import com.norvovia.R
import com.norvovia.dialog.ProtocolDialog
import com.norvovia.latestToastText
import com.norvovia.ui.HomeActivity
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.logging.AppAnalytics
import com.vellevik.lib_base.utils.VzanSPUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartActivityTest {

    private var controller: ActivityController<AppStartActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun start(intent: Intent? = null): AppStartActivity {
        controller = Robolectric.buildActivity(AppStartActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller!!.get()
    }

    /**
     * Null when the activity has started nothing.
     */
    private fun nextScreen(activity: AppStartActivity) = shadowOf(activity).nextStartedActivity?.component?.className

    private fun logIn() = VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", authorization = "Bearer t"))

    @Test
    fun withoutConsentOnlyThePrivacyDialogShows() {
        val activity = start()

        // With no consent saved, the dialog is a ProtocolDialog and it is showing, nothing is
        // started, and the activity stays open.
        assertTrue(ShadowDialog.getLatestDialog() is ProtocolDialog)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(nextScreen(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun consentNeedsTheTickedBoxThenRoutesALoggedOutUserToGuidance() {
        // Log collection starts once per process; this launch starts from none.
        AppAnalytics::class.java.getDeclaredField("uploader").apply { isAccessible = true }.set(null, null)
        val activity = start()
        val dialog = ShadowDialog.getLatestDialog()
        val agree = dialog.findViewById<TextView>(R.id.tvAgree)

        // Agreeing with the box unticked only shows a toast; consent is not saved and analytics
        // does not start.
        agree.performClick()
        assertEquals("\u8bf7\u5148\u9605\u8bfb\u5e76\u52fe\u9009\u540c\u610f\u300a\u7528\u6237\u534f\u8bae\u300b\u548c\u300a\u9690\u79c1\u534f\u8bae\u300b", latestToastText())
        assertFalse(VzanSPUtils.getIsShowProtocol() || AppAnalytics.isInitialized())

        dialog.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        // Ticking the box leaves the agree button enabled.
        assertTrue(agree.isEnabled)
        agree.performClick()
        // Lets the routing posted after consent run.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(VzanSPUtils.getIsShowProtocol())
        assertTrue(AppAnalytics.isInitialized())
        assertFalse(dialog.isShowing)
        // A logged-out user goes to GuidanceActivity once consent is saved.
        assertEquals(GuidanceActivity::class.java.name, nextScreen(activity))
    }

    @Test
    fun threeQuickRefusalsCloseTheApp() {
        val activity = start()
        val disagree = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDisagree)

        disagree.performClick()
        // The first and second refusals each show a different toast, with no time passing between
        // taps, and the activity is still open after two.
        assertEquals("\u9700\u8981\u83b7\u53d6\u60a8\u7684\u540c\u610f\uff0c\u624d\u53ef\u7ee7\u7eed\u4f7f\u7528\u3002", latestToastText())
        disagree.performClick()
        assertEquals("\u518d\u6309\u4e00\u6b21\u9000\u51faApp", latestToastText())
        assertFalse(activity.isFinishing)
        disagree.performClick()

        // The third refusal closes the activity without saving consent.
        assertTrue(activity.isFinishing)
        assertFalse(VzanSPUtils.getIsShowProtocol())
    }

    @Test
    fun aConsentedLaunchRoutesByLoginAndInvitation() {
        VzanSPUtils.setProtocolShown()
        logIn()
        // This build's cluster ("2") is not STYLE_3, so no invitation code is asked for first.
        val activity = start()
        // With consent saved and a logged-in user, the launch goes to HomeActivity and the splash
        // finishes.
        assertEquals(HomeActivity::class.java.name, nextScreen(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun outsideAuditTheSplashWaitsTwoSecondsBeforeRouting() {
        VzanSPUtils.setProtocolShown()
        // Outside audit, nothing is started until the looper clock moves two seconds.
        VzanSPUtils.setAuditVersion(false)
        val activity = start()
        assertNull(nextScreen(activity))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(GuidanceActivity::class.java.name, nextScreen(activity))
    }

    /**
     * Registered on the default EventBus to collect every MessageEvent posted during a test.
     */
    class PaymentListener {
        val events = mutableListOf<MessageEvent<*>>()

        @Subscribe
        fun onEvent(event: MessageEvent<*>) {
            events += event
        }
    }

    @Test
    fun aPaymentReturnLinkIsPassedOnAndTheSplashCloses() {
        val listener = PaymentListener()
        EventBus.getDefault().register(listener)
        try {
            // A VIEW intent carrying the payment return link launches the screen.
            val activity = start(Intent(Intent.ACTION_VIEW, Uri.parse("xiaodandian://pay?result=success")))

            assertTrue(activity.isFinishing)
            // The link is posted once, as a MessageEvent with code 655362 and the full link. The
            // screen finishes without showing any dialog.
            assertEquals(listOf(MessageEvent(655362, "xiaodandian://pay?result=success")), listener.events)
            assertNull(ShadowDialog.getLatestDialog())
        } finally {
            // The default bus is shared by the whole process, so the listener is removed even when
            // an assertion fails.
            EventBus.getDefault().unregister(listener)
        }
    }
}
