/*
 * Checks LoginViewModel.wechatLogin and two binding screens. The view model reports through three
 * flows, for login events, new-user info and toast texts. Collectors start on the main dispatcher
 * when the instance is built and feed lists the tests read. A known user is saved and emits event
 * 1. A new user is handed on unsaved and a repeated code is dropped. A refused reply emits the
 * server's message. BindWxPhoneActivity binds a phone with the new user's token, and
 * BindInvitationCodeActivity joins with a trimmed code and opens HomeActivity.
 */
package com.norvovia.viewmodel

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import com.norvovia.R
import com.norvovia.answer
import com.norvovia.bean.LoginInfoEntity
import com.norvovia.idleUntil
import com.norvovia.loopbackServer
import com.norvovia.ui.HomeActivity
import com.norvovia.ui.login.BindInvitationCodeActivity
import com.norvovia.ui.login.BindWxPhoneActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.vellevik.lib_base.utils.ClickThrottle
import com.vellevik.lib_base.utils.VzanSPUtils
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {

    private val server = loopbackServer()
    /**
     * Main.immediate runs each collector at once up to its first suspension, so collection is in
     * place before a test calls the view model.
     */
    private val collectors = CoroutineScope(Dispatchers.Main.immediate)
    private val viewModel = LoginViewModel()
    private val loginEvents = mutableListOf<Int>()
    private val newUsers = mutableListOf<LoginInfoEntity>()
    private val toasts = mutableListOf<String>()

    init {
        collectors.launch { viewModel.loginEventFlow.collect { loginEvents += it } }
        collectors.launch { viewModel.loginInfoFlow.collect { newUsers += it } }
        collectors.launch { viewModel.toastFlow.collect { toasts += it } }
    }

    @After
    fun tearDown() {
        // Cancelling the scope ends the three collectors so they do not outlive this test
        // instance.
        collectors.cancel()
        server.shutdown()
        // A test may have saved a login, so it is cleared for the next one.
        VzanSPUtils.clearLoginMessage(null)
    }

    @Test
    fun aWechatCodeSignsAKnownUserIn() {
        // newUser false marks a known user, so the reply's id and unionid are saved straight away
        // and event 1 follows.
        server.answer("""{"isok":true,"dataObj":{"newUser":false,"id":"u9","encryId":"e9","unionid":"un9","authorization":"Bearer tok"}}""")

        viewModel.wechatLogin("code-1")
        idleUntil { loginEvents.isNotEmpty() }

        assertEquals(listOf(1), loginEvents)
        assertEquals("u9", VzanSPUtils.getUserId())
        assertEquals("un9", VzanSPUtils.getUnionId())
        val request = server.takeRequest()
        assertEquals("/VNLive/WechatLogin", request.requestUrl!!.encodedPath)
        // The code is sent as a form field named code.
        assertEquals("code=code-1", request.body.readUtf8())
    }

    @Test
    fun aNewUserIsHandedToThePhoneBindingAndARepeatedCodeIsIgnored() {
        server.answer("""{"isok":true,"dataObj":{"newUser":true,"id":"u10","authorization":"Bearer t"}}""")

        viewModel.wechatLogin("code-2")
        idleUntil { newUsers.isNotEmpty() }
        // The same code a second time must send nothing; a requestCount of 1 below shows only the
        // first went out.
        viewModel.wechatLogin("code-2")

        assertEquals("u10", newUsers.single().id)
        assertTrue(loginEvents.isEmpty())
        // A new user is not saved until a phone is bound, so there is no user id yet.
        assertEquals("", VzanSPUtils.getUserId())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aRefusedLoginShowsTheServersMessage() {
        server.answer("""{"isok":false,"msg":"授权已过期"}""")

        viewModel.wechatLogin("code-3")
        idleUntil { toasts.isNotEmpty() }

        assertEquals(listOf("授权已过期"), toasts)
        assertTrue(loginEvents.isEmpty())
    }

    @Test
    fun aNewWechatUserBindsAPhoneWithItsTokenAndIsThenSignedIn() {
        server.answer("""{"isok":true,"dataObj":true}""")
        // The token begins with a lower-case bearer, yet the request must carry Bearer t11, so the
        // bind call rewrites the prefix.
        val user = LoginInfoEntity(newUser = true, id = "u11", authorization = "bearer t11")
        val activity = Robolectric.buildActivity(
            BindWxPhoneActivity::class.java,
            Intent().putExtra("loginInfoEntity", user),
        ).setup().get()

        // The bind button ignores taps within 200 ms of the last one the app took.
        ClickThrottle.lastCheckTime = 0
        // With lastCheckTime at 0, moving the clock 200 ms forward puts the tap outside that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        activity.findViewById<EditText>(R.id.etPhone).setText("13800000000")
        activity.findViewById<EditText>(R.id.etCode).setText("2468")
        activity.findViewById<android.view.View>(R.id.tvBind).performClick()
        // The screen finishing marks a successful bind, after which the saved user id is checked.
        idleUntil { activity.isFinishing }

        assertEquals("u11", VzanSPUtils.getUserId())
        val request = server.takeRequest()
        assertEquals("/VNLive/BindAccountPhoneV3", request.requestUrl!!.encodedPath)
        assertEquals("Bearer t11", request.getHeader("Authorization"))
        val body = request.body.readUtf8()
        // The phone and code are checked only as present somewhere in the body.
        assertTrue(body, body.contains("13800000000") && body.contains("2468"))
    }

    @Test
    fun anAcceptedInvitationCodeOpensTheHomePage() {
        server.answer("""{"isok":true,"dataObj":{"success":true}}""")
        val activity = Robolectric.buildActivity(BindInvitationCodeActivity::class.java).setup().get()

        // Spaces are entered around the code so the request can show them trimmed.
        activity.findViewById<EditText>(R.id.etInviteCode).setText(" AB12 ")
        activity.findViewById<android.view.View>(R.id.tvJoin).performClick()
        idleUntil { activity.isFinishing }

        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val request = server.takeRequest()
        assertEquals("/health/v1/h5/jdt/user/join", request.requestUrl!!.encodedPath)
        // The join body is JSON, with AB12 as the code after trimming.
        assertTrue(request.body.readUtf8().contains("\"code\":\"AB12\""))
    }
}
