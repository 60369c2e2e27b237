/*
 * Tests the two login routes against a loopback server whose answers are lined up in the order the
 * pages make their requests. The app basic setting comes first, and its loginMethod picks the
 * style; the login calls follow. Method 2 shows the one-click style, which reads the device's
 * number and logs in with a token. Method 1 leads through the phone page with a code. tearDown
 * clears the saved login and resets the basic setting to an empty bean, so each test's style comes
 * from its own answer.
 */
package com.norvovia.ui.login

import android.Manifest
import android.app.Application
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.norvovia.R
import com.norvovia.answer
import com.norvovia.idleUntil
import com.norvovia.latestToastText
import com.norvovia.loopbackServer
import com.norvovia.ui.HomeActivity
import com.vellevik.lib_base.bean.AppBasicSettingBean
import com.vellevik.lib_base.utils.VzanSPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val server = loopbackServer()

    @After
    fun tearDown() {
        server.shutdown()
        VzanSPUtils.clearLoginMessage(null)
        VzanSPUtils.saveAppBasicSetting(AppBasicSettingBean())
    }

    @Test
    fun inTheOneClickStyleThePhonesNumberLogsInWithTheSdksTokenAndReachesTheHome() {
        server.answer("""{"isok":true,"dataObj":{"loginMethod":2}}""")
        VzanSPUtils.setAuditVersion(false)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The one-click style reads the phone number, so the permission is granted and the
        // telephony shadow is given a line number.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("13812345678")
        // The second answer is the login result carrying user id "u21".
        server.answer("""{"isok":true,"dataObj":{"id":"u21","unionid":"un21","authorization":"Bearer t21"}}""")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        idleUntil { activity.findViewById<TextView>(R.id.tvPhone).text.isNotEmpty() }
        assertEquals("/generic/open/appSetting/getAppBasicSetting", server.takeRequest().requestUrl!!.encodedPath)
        // The number is masked to its first three and last four digits, so "13812345678" shows as
        // "138****5678".
        assertEquals("138****5678", activity.findViewById<TextView>(R.id.tvPhone).text)
        activity.findViewById<CheckBox>(R.id.cbPolicy).isChecked = true
        activity.findViewById<TextView>(R.id.tvLogin).performClick()
        // With the policy box ticked, tapping login finishes the activity after it has opened
        // HomeActivity.
        idleUntil { activity.isFinishing }

        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("u21", VzanSPUtils.getUserId())
        val request = server.takeRequest()
        assertEquals("/VNLive/NormalUserOneClickLoginByPhone", request.requestUrl!!.encodedPath)
        // The body carries an access token of 32 lowercase hex characters.
        assertTrue(request.body.readUtf8().contains(Regex("accessToken=[0-9a-f]{32}")))
    }

    @Test
    fun aPhoneLoginShowsTheServersRefusalOfAWrongCodeAndTheRightCodeReachesTheHome() {
        // Four answers in order: the setting with loginMethod 1, the sent code, the refusal of the
        // wrong code, and the logged-in user.
        server.answer("""{"isok":true,"dataObj":{"loginMethod":1}}""")
        server.answer("""{"isok":true,"dataObj":"sent"}""")
        server.answer("""{"isok":false,"msg":"验证码错误"}""")
        server.answer("""{"isok":true,"dataObj":{"id":"u22","authorization":"Bearer t22"}}""")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        login.get().findViewById<TextView>(R.id.tvOtherLogin).performClick()
        val opened = shadowOf(login.get()).nextStartedActivity
        // The login page is paused while the phone page, built from its intent, runs on top.
        login.pause()
        val page = Robolectric.buildActivity(PhoneLoginActivity::class.java, opened).setup().get()

        page.findViewById<EditText>(R.id.etPhone).setText("13812345678")
        page.findViewById<TextView>(R.id.tvGetCode).performClick()
        idleUntil { latestToastText() == "验证码发送成功" }
        page.findViewById<EditText>(R.id.etCode).setText("1111")
        page.findViewById<TextView>(R.id.tvBind).performClick()
        // The server's own refusal message is what the toast shows.
        idleUntil { latestToastText() == "验证码错误" }
        page.findViewById<EditText>(R.id.etCode).setText("2468")
        page.findViewById<TextView>(R.id.tvBind).performClick()
        idleUntil { page.isFinishing }
        // After the phone page finishes and the login page resumes, it is the login page that has
        // started HomeActivity.
        login.resume()

        assertEquals(HomeActivity::class.java.name, shadowOf(login.get()).nextStartedActivity.component?.className)
        // Skips the app setting request.
        server.takeRequest()
        assertEquals("/VNLive/SendNormalUserLoginVerifiyCode", server.takeRequest().requestUrl!!.encodedPath)
        // The refused attempt sent the wrong code, 1111.
        assertTrue(server.takeRequest().body.readUtf8().contains("code=1111"))
        val request = server.takeRequest()
        assertEquals("/VNLive/NormalUserLoginByPhoneV2", request.requestUrl!!.encodedPath)
        val body = request.body.readUtf8()
        // The accepted attempt goes to the V2 phone login with both the phone and the right code.
        assertTrue(body, body.contains("phone=13812345678") && body.contains("code=2468"))
    }
}
