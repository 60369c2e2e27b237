/*
 * Walks the phone-binding screen for a new user. The user enters a number, passes the slider
 * check, gets a code with a 120-second countdown, and binds, after which they are logged in. A
 * loopback server answers every request with {"isok":true,"dataObj":true}. The test reads the
 * requests it received in order: first the code request, then the bind request.
 */
package com.norvovia.ui.login

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.norvovia.R
import com.norvovia.bean.LoginInfoEntity
import com.norvovia.dialog.SliderValidationDialog
import com.norvovia.idleUntil
import com.norvovia.loopbackServer
import com.vellevik.lib_base.utils.ClickThrottle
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BindWxPhoneActivityTest {

    private val server = loopbackServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"isok":true,"dataObj":true}""")
        }
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    @Test
    fun aNewWeChatUserPassesTheSliderGetsACodeWithACountdownAndIsLoggedInOnceBound() {
        // Clicks are throttled app-wide from the last accepted one, which an earlier test may
        // have left ahead of this test's clock.
        ClickThrottle.lastCheckTime = 0
        // Moves the looper clock one second past the reset so the first tap is not taken as a
        // repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val intent = Intent(ApplicationProvider.getApplicationContext(), BindWxPhoneActivity::class.java)
            .putExtra("loginInfoEntity", LoginInfoEntity(id = "9", unionid = "u9", authorization = "t9"))
        val controller = Robolectric.buildActivity(BindWxPhoneActivity::class.java, intent).setup()
        val activity = controller.get()
        val getCode = activity.findViewById<TextView>(R.id.tvGetCode)

        activity.findViewById<EditText>(R.id.etPhone).setText("13812345678")
        // Tapping get code with a number entered opens the slider dialog, which is found next by
        // its tag.
        getCode.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The slider page reports its success by navigating to its marker link.
        val slider = activity.supportFragmentManager.findFragmentByTag(SliderValidationDialog.TAG)!!
        // The slider's web view is the first child of its web container.
        val page = slider.requireView().findViewById<ViewGroup>(R.id.webContainer).getChildAt(0) as WebView
        // The deprecated String overload is called directly to act as the page navigating.
        @Suppress("DEPRECATION")
        page.webViewClient.shouldOverrideUrlLoading(page, "https://live.example/app_slidverify.success")

        // Once the code is sent, the button shows a 120-second countdown and stays disabled.
        idleUntil { getCode.text == "120秒后重发" }
        assertTrue(server.takeRequest().body.readUtf8().contains("13812345678"))
        assertFalse(getCode.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("119秒后重发", getCode.text)
        // After 1 + 119 seconds the countdown ends, and the button is back to its get-code label
        // and enabled.
        repeat(119) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals("获取验证码", getCode.text)
        assertTrue(getCode.isEnabled)

        activity.findViewById<EditText>(R.id.etCode).setText("2468")
        activity.findViewById<TextView>(R.id.tvBind).performClick()
        idleUntil { activity.isFinishing }
        // The bind request carries the entity's authorization with a "Bearer " prefix added. Once
        // bound, user id "9" is saved.
        assertEquals("Bearer t9", server.takeRequest().getHeader("Authorization"))
        assertEquals("9", VzanSPUtils.getUserId())
        controller.pause().stop().destroy()
    }
}
