/*
 * Checks how PrivateDomainTrafficController turns the contact setting a MockWebServer returns into
 * a ControllerAction. It also checks how PrivateDomainTrafficRouting picks a route for each
 * contact type, without any server. tearDown stops the server, clears the saved login and resets
 * the controller, so one test's state does not reach the next.
 */
package com.norvovia.controller

import com.norvovia.answer
import com.norvovia.controller.PrivateDomainTrafficRouting.RoutingResult
import com.norvovia.loopbackServer
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.VzanSPUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivateDomainTrafficTest {

    private val server = loopbackServer()

    @After
    fun tearDown() {
        server.shutdown()
        VzanSPUtils.clearLoginMessage(null)
        PrivateDomainTrafficController.reset()
    }

    @Test
    fun followUsWithAJumpLinkOpensItForThisUserAndRoom() = runBlocking {
        // The saved login supplies u5 for the link and enc5 for the zbvz-userid header.
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "u5", encryId = "enc5"))
        server.answer("""{"isok":true,"data":{"qrCodeType":"jump_link","qrCodeUrl":"https://kf.example/c?vzuid=old"}}""")

        val action = PrivateDomainTrafficController.resolveFocusUs("88")

        // The link's existing vzuid=old becomes vzuid=u5, and vzlid=88 is added for the room.
        assertEquals(ControllerAction.Navigate("https://kf.example/c?vzuid=u5&vzlid=88"), action)
        val request = server.takeRequest()
        assertEquals("/marketing/wx/v1/public/private_domain/drainage/detail", request.requestUrl!!.encodedPath)
        assertEquals("enc5", request.getHeader("zbvz-userid"))
    }

    @Test
    fun anUnknownContactTypeShowsTheSettingAndAnAgentCardFallsBackToIt() = runBlocking {
        // Each resolveFocusUs call reads answers in queue order. The third answer has follow and
        // agent ids of 0, yet the card still takes the title and consultantPhone of the second.
        server.answer("""{"isok":true,"data":{"qrCodeType":"group_code","title":"加群"}}""")
        server.answer("""{"isok":true,"data":{"qrCodeType":"agent_card","title":"专属顾问","consultantPhone":"400"}}""")
        server.answer("""{"isok":true,"data":{"followId":"0","agentId":"0"}}""")

        val popup = PrivateDomainTrafficController.resolveFocusUs("88") as ControllerAction.ShowPopup
        val card = PrivateDomainTrafficController.resolveFocusUs("88") as ControllerAction.ShowPopup

        assertEquals("加群", (popup.state as PopupState2.ShowPrivateDomainTraffic).setting.title)
        val agentCard = (card.state as PopupState2.ShowAgentCard).card
        assertEquals("专属顾问", agentCard.title)
        assertEquals("400", agentCard.phone)
    }

    @Test
    fun routesFollowTheContactType() {
        assertEquals(RoutingResult.AgentCardRoute, PrivateDomainTrafficRouting.resolveRoute("agent_card", null, "8", "u"))
        assertEquals(RoutingResult.Navigate("https://w.example/kf"), PrivateDomainTrafficRouting.resolveRoute("cwx_kf_code", "https://w.example/kf", "8", "u"))
        // A blank link gives no route rather than a navigation to it.
        assertNull(PrivateDomainTrafficRouting.resolveRoute("cwx_kf_code", " ", "8", "u"))
        // The fifth argument is the base that the chat-session path and zbid=8 are joined to.
        assertEquals(
            RoutingResult.Navigate("https://m.example/customerservice/h5/chat-session?zbid=8&source=7"),
            PrivateDomainTrafficRouting.resolveRoute("real_time_customer_service", null, "8", "u", "https://m.example/"),
        )
        // The parameters go after the fragment's query, and a null user id is written as vzuid=0.
        assertEquals(RoutingResult.Navigate("https://j.example/p#/x?a=1&vzuid=0&vzlid=8"), PrivateDomainTrafficRouting.resolveRoute("jump_link", "https://j.example/p#/x?a=1", "8", null))
        // An empty room id gives no route.
        assertNull(PrivateDomainTrafficRouting.resolveRoute("jump_link", "https://j.example", "", "u"))
    }
}
