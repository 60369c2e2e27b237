/*
 * Drives the WeChat entry activities with SDK request and response objects and checks what they
 * do. That covers the MessageEvents they post on the default EventBus, the activity they start,
 * whether they finish and whether an error toast appears. One test runs the whole login against a
 * MockWebServer, from the login page's first request to the saved user id.
 */
package com.norvovia.base

import org.robolectric.RobolectricTestRunner
import com.norvovia.answer
import com.norvovia.idleUntil
import com.norvovia.loopbackServer
import com.norvovia.ui.HomeActivity
import com.norvovia.ui.login.LoginActivity
import com.norvovia.wxapi.WXEntryActivity
import com.norvovia.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelpay.PayResp
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.VzanSPUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WeChatEntryTest {

    class Sink {
        val messages = mutableListOf<MessageEvent<*>>()

        @Subscribe
        fun onMessage(event: MessageEvent<*>) {
            messages += event
        }
    }

    /**
     * Registered when each test instance is built and unregistered in unregister, so messages
     * holds only events posted during that test.
     */
    private val sink = Sink().also { EventBus.getDefault().register(it) }

    @After
    fun unregister() {
        EventBus.getDefault().unregister(sink)
    }

    @Test
    fun aWechatLoginAnswerReachesTheLoginPagesWithItsCodeAndOtherAnswersTheWebPages() {
        // create() alone is enough here; onResp is called directly rather than through an intent.
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
        val miniProgram = WXLaunchMiniProgram.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; extMsg = "{}" }

        activity.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "auth-code" })
        activity.onResp(miniProgram)

        // Indexes follow the order of the onResp calls.
        assertEquals(MessageEvent.CODE_WX_LOGIN, sink.messages[0].code)
        assertEquals("auth-code", sink.messages[0].content)
        assertEquals(MessageEvent.CODE_WX_ON_RESP, sink.messages[1].code)
        // The response object itself is posted as the event data.
        assertSame(miniProgram, sink.messages[1].data)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theLoginPageExchangesTheCodeWechatAnswersAndSignsTheUserIn() {
        val server = loopbackServer()
        try {
            // Queued in order: the first answers the request LoginActivity makes after setup, and
            // the second answers the code exchange.
            server.answer("""{"isok":true,"dataObj":{"loginMethod":1}}""")
            server.answer("""{"isok":true,"dataObj":{"newUser":false,"id":"u7","authorization":"Bearer t7"}}""")
            Robolectric.buildActivity(LoginActivity::class.java).setup()
            // The code is delivered only after the page's first request, so the second answer goes
            // to the exchange.
            idleUntil { server.requestCount == 1 }

            Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
                .onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "auth-7" })
            // Runs the main looper until the user id from the second answer is saved.
            idleUntil { VzanSPUtils.getUserId() == "u7" }

            // Discards the first recorded request to reach the exchange.
            server.takeRequest()
            val request = server.takeRequest()
            assertEquals("/VNLive/WechatLogin", request.requestUrl!!.encodedPath)
            assertEquals("code=auth-7", request.body.readUtf8())
        } finally {
            server.shutdown()
            // Clearing the login keeps later tests from starting signed in as u7.
            VzanSPUtils.clearLoginMessage(null)
        }
    }

    @Test
    fun aWechatMessageThatOpensTheAppHandsItsLinkToTheHomePage() {
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java).create().get()

        activity.onReq(ShowMessageFromWX.Req().apply { message = WXMediaMessage().apply { messageExt = "xiaodandian://open?h5Type=003" } })

        // nextStartedActivity returns the intent the entry activity started, which carries the
        // link as its data.
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertEquals("xiaodandian://open?h5Type=003", home.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aCancelledLoginIsPostedWithoutAnErrorToastWhileAFailedOneShowsOne() {
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java).create().get()

        activity.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        // Checked before the failing response, since afterwards the latest toast would be the
        // failure's own.
        assertNull(ShadowToast.getLatestToast())
        activity.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_COMM })

        assertEquals(
            listOf(BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM),
            sink.messages.map { (it.data as BaseResp).errCode },
        )
        assertTrue(ShadowToast.getLatestToast() != null)
    }

    @Test
    fun aPayAnswerIsHandedToThePagesAsItsMessageEvent() {
        val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
        val resp = PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK }

        activity.onResp(resp)

        // single requires exactly one posted event with this code.
        val event = sink.messages.single { it.code == 655361 }
        assertSame(resp, event.data)
        assertTrue(activity.isFinishing)
    }
}
