/*
 * Checks HomeViewModel.requestTopicSubscription against the app message setting endpoints. The
 * setting is read, and the room's subscribeFlag decides the reported status. A confirmed cancel
 * saves the flag as 0, stores the setting and removes the room's push tag. It also checks that a
 * new login makes a HomeViewModel ask the mall endpoint for the current room.
 */
package com.norvovia.viewmodel

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelStore
import cn.jpush.android.api.JPushInterface
import com.norvovia.R
import com.norvovia.answer
import com.norvovia.idleUntil
import com.norvovia.loopbackServer
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.VzanSPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {

    private val server = loopbackServer()
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    // Cleared after each test: their collectors on the login flow would ask later tests' servers.
    private val viewModels = ViewModelStore()
    private val viewModel = HomeViewModel().also { viewModels.put("home", it) }
    /**
     * Every callback result lands here, so single() also checks that the callback ran just once.
     */
    private val results = mutableListOf<HomeTopicSubscriptionResult>()

    @After
    fun tearDown() {
        viewModels.clear()
        server.shutdown()
        // The stored message setting is reset so a later test does not start from this test's
        // flags.
        VzanSPUtils.saveMsgSetting(null)
    }

    @Test
    fun aRoomAlreadySubscribedOnTheServerIsReportedSubscribed() {
        // Room 7 has subscribeFlag 1 in the reply, which is what makes it reported as subscribed.
        server.answer("""{"isok":true,"data":{"appid":"a","liveStreamAlertEnable":"1","liveSubscribe":[{"zbId":"7","subscribeFlag":"1"}]}}""")

        viewModel.requestTopicSubscription(activity, "7", cancel = false) { results += it }
        idleUntil { results.isNotEmpty() }

        assertEquals(HomeTopicSubscriptionStatus.SUBSCRIBED, results.single().status)
        assertEquals(true, results.single().isSubscribed)
        assertEquals("/v1/app-msg-setting/view", server.takeRequest().requestUrl!!.encodedPath)
    }

    @Test
    fun confirmingTheCancelDialogSavesTheRoomUnsubscribedAndDropsItsPushTag() {
        // Tag 7 is set first so its removal can be seen. The second argument to setTags is a
        // sequence number.
        JPushInterface.setTags(activity, 1, setOf("7"))
        // The first reply shows room 7 subscribed. The second carries it with subscribeFlag 0, as
        // the setting reads once the cancel is saved.
        server.answer("""{"isok":true,"data":{"id":"s1","appid":"a","liveStreamAlertEnable":"1","liveSubscribe":[{"zbId":"7","subscribeFlag":"1"}]}}""")
        server.answer("""{"isok":true,"data":{"id":"s1","appid":"a","liveStreamAlertEnable":"1","liveSubscribe":[{"zbId":"7","subscribeFlag":"0"}]}}""")

        viewModel.requestTopicSubscription(activity, "7", cancel = true) { results += it }
        // The cancel waits for its confirm dialog, and clicking confirmButton lets the save go
        // ahead.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmButton).performClick()
        idleUntil { results.isNotEmpty() }

        assertEquals(HomeTopicSubscriptionStatus.CANCELLED, results.single().status)
        assertEquals(false, results.single().isSubscribed)
        // The first request is the view; it is taken only to reach the save request behind it.
        server.takeRequest()
        val saved = server.takeRequest().body.readUtf8()
        assertTrue(saved, saved.contains("\"subscribeFlag\":\"0\""))
        assertEquals("0", VzanSPUtils.getMsgSetting()?.liveSubscribe?.single()?.subscribeFlag)
        assertTrue(JPushInterface.getTags().isEmpty())
    }

    @Test
    fun signingInAnotherAccountReloadsTheRoomForIt() {
        // Starts from a logged-out state, so the login below is a change of account.
        VzanSPUtils.clearLoginMessage(null)
        VzanSPUtils.setAuditVersion(false)
        // Kept in the store so it is cleared after the test as well.
        viewModels.put("other", HomeViewModel())
        // A refused reply is enough, since only the outgoing request is checked.
        server.answer("""{"isok":false}""")

        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "u8", unionid = "n8"))
        idleUntil { server.requestCount > 0 }

        val request = server.takeRequest()
        assertEquals("/VNLive/IsAppMallOpen", request.requestUrl!!.encodedPath)
        // The mall request carries the room id that getZBId reports.
        assertTrue(request.body.readUtf8().contains("zbid=${LiveRoomsSwitchUtils.getZBId()}"))
        // Login and room are cleared here, since tearDown resets only the message setting.
        VzanSPUtils.clearLoginMessage(null)
        LiveRoomsSwitchUtils.clear()
    }
}
