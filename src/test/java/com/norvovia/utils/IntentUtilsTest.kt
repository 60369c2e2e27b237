/*
 * Checks IntentUtils navigation from a FragmentActivity, reading each started intent from the
 * activity's shadow. It covers which screen each start method opens and how topic links are routed
 * by URL. It also covers how topic links are held back by a two-second double-tap guard or by teen
 * mode, and what logout clears and keeps. The last click time is reset before each test; the
 * QR-code flag and saved room are reset after.
 */
package com.norvovia.utils

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.norvovia.flutter.navigation.FlutterHostActivity
import com.norvovia.latestToastText
import com.norvovia.ui.activity.QRCodeActivity
import com.norvovia.ui.activity.ScannerActivity
import com.norvovia.ui.activity.SoftwareSettingsActivity
import com.norvovia.ui.login.LoginActivity
import com.norvovia.ui.web.H5TopicLiveActivity
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.SPUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntentUtilsTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next start or null.
     */
    private fun nextScreen() = shadowOf(activity).nextStartedActivity

    @Before
    fun setUp() = forgetLastLinkClick()

    @After
    fun tearDown() {
        // The test below turns mOpenCVQRCode on in the shared ConfigUtils instance, so it is put
        // back to false.
        ConfigUtils.INSTANCE.mOpenCVQRCode.value = false
        LiveRoomsSwitchUtils.clear()
    }

    @Test
    fun settingsLoginAndScannerScreensOpenWithTheirExtras() {
        IntentUtils.startSoftwareSettingsActivity(activity)
        assertEquals(SoftwareSettingsActivity::class.java.name, nextScreen().component?.className)

        IntentUtils.startLoginActivity(activity, hidBackBtn = true)
        val login = nextScreen()
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // The hidBackBtn argument reaches the login screen as the key_hide_back_btn extra.
        assertTrue(login.getBooleanExtra("key_hide_back_btn", false))

        // startQRCodeScan returns the intent it started, and mOpenCVQRCode picks the screen: false
        // gives ScannerActivity, true gives QRCodeActivity.
        assertEquals(ScannerActivity::class.java.name, IntentUtils.startQRCodeScan(activity).component?.className)
        ConfigUtils.INSTANCE.mOpenCVQRCode.value = true
        assertEquals(QRCodeActivity::class.java.name, IntentUtils.startQRCodeScan(activity).component?.className)
    }

    @Test
    fun aShortVideoLinkOpensItsFlutterPageAndOtherLinksTheTopicPage() {
        // This minivideo URL opens FlutterHostActivity rather than the topic screen.
        IntentUtils.startH5TopicLiveActivity(activity, "https://m.example/live/minivideo-12")
        assertEquals(FlutterHostActivity::class.java.name, nextScreen().component?.className)

        // A second link within two seconds is taken for a double tap and ignored.
        IntentUtils.startH5TopicLiveActivity(activity, "https://m.example/live/page/9")
        assertNull(nextScreen())

        // Robolectric moves the system clock forward with the looper, so two seconds later the
        // same link is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        IntentUtils.startH5TopicLiveActivity(activity, "https://m.example/live/page/9")
        val topic = nextScreen()
        assertEquals(H5TopicLiveActivity::class.java.name, topic.component?.className)
        assertEquals("https://m.example/live/page/9", topic.getStringExtra(H5TopicLiveActivity.EXTRA_URL))
    }

    @Test
    fun teenModeKeepsTopicLinksClosed() {
        TeenModeManager.isTeenModeEnabled = true

        IntentUtils.startH5TopicLiveActivity(activity, "https://m.example/live/page/9")

        assertNull(nextScreen())
        assertEquals("当前处于青少年模式下，请勿查看敏感内容", latestToastText())
    }

    @Test
    fun logoutForgetsTheAccountAndRoomButKeepsTheAuditModeAndConsent() {
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", authorization = "Bearer t"))
        VzanSPUtils.setAuditVersion(false)
        // Sets a first room id of 42, which getZBId reports through the KEY_FIRST_ZBID preference.
        SPUtils.putString("KEY_FIRST_ZBID", "42")
        assertEquals("42", LiveRoomsSwitchUtils.getZBId())

        IntentUtils.logout(activity)

        assertFalse(VzanSPUtils.isLoggedIn())
        assertEquals("", VzanSPUtils.getUserId())
        // With the saved room forgotten, getZBId falls back to 0.
        assertEquals("0", LiveRoomsSwitchUtils.getZBId())
        // Audit mode keeps its saved false and the protocol flag still reads true after logout.
        assertFalse(VzanSPUtils.isAuditVersion)
        assertTrue(VzanSPUtils.getIsShowProtocol())
    }
}
