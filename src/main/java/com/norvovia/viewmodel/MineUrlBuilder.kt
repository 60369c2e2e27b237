/*
 * Produces MineDestination values that pair a route name with a full page URL built from a base
 * domain, a live id and a user id. Each instance method fixes a route name and path, then hands
 * both to destination, which prefixes the base URL captured at construction. The two companion
 * helpers work without an instance.
 */
package com.norvovia.viewmodel

import com.norvovia.bean.MineDestination
import com.norvovia.utils.LiveRoomsSwitchUtils

class MineUrlBuilder(
    private val liveId: String,
    private val userId: String = "",
    baseUrl: String = LiveRoomsSwitchUtils.getDomainUrl(),
) {
    private val baseUrl = baseUrl.trimEnd(*charArrayOf())
    /**
     * Only the coupon and agent-center paths use this value; for liveId "75999" they get zbid=0,
     * while every other path that carries the id still gets 75999.
     */
    private val zbId = if (liveId == "75999") {
        "0"
    } else {
        liveId
    }

    /**
     * The default asks for show types 0 through 3; callers may pass any comma-separated list,
     * which is inserted as given.
     */
    fun couponDestination(showTypes: String = "0,1,2,3"): MineDestination {
        return destination(
            name = "coupon",
            path = "/live/m/myCouponList?zbid=$zbId&tpid=0&state=0&showType=$showTypes",
        )
    }

    fun incomeDestination(): MineDestination =
        destination("income", "/live/m/income?cashIntoType=1&zbid=$liveId")

    fun liveHomeDestination(): MineDestination =
        destination("live_home", "/plug-ins/#/FixupIndex/$liveId?shareuid=0")

    fun liveFocusDestination(): MineDestination =
        destination("live_focus", "/live/mylivelist-1")

    fun legacyPersonCenterDestination(): MineDestination =
        destination("legacy_person_center", "/live/m/mine/index")

    fun accountInfoDestination(): MineDestination =
        destination("account_info", "/live/m/mine/accountInfo?zbid=$liveId")

    fun messageDestination(): MineDestination =
        destination("message", "/live/m/message/list?zbid=$liveId")

    fun legacyMessageDestination(): MineDestination =
        destination("legacy_message", "/plug-ins/#/msgcenter")

    fun switchAccountDestination(): MineDestination =
        destination("switch_account", "/plug-ins/#/select-account?zbid=$liveId")

    fun bankCardDestination(): MineDestination =
        destination("bank_card", "/live/m/bankCardManagement")

    fun agentCenterDestination(): MineDestination =
        destination("agent_center", "/live/m/agent/index?zbid=$zbId")

    fun memberCenterDestination(): MineDestination =
        destination("member_center", "/live/m/member/index?zbid=$liveId")

    /**
     * A null memberTypeId leaves basicid with no value rather than the text null.
     */
    fun memberPrivilegeDestination(memberTypeId: String?): MineDestination =
        destination("member_privilege", "/live/m/member/privilege?zbid=$liveId&basicid=${memberTypeId.orEmpty()}")

    fun orderAuthDestination(): MineDestination =
        destination("order_auth", "/live/m/order/order-auth?zbid=$liveId")

    fun boughtDestination(): MineDestination =
        destination("bought", "/live/m/mine/buyRecord?zbid=$liveId")

    fun pointsDestination(): MineDestination =
        destination("points", "/live/m/memberPoints/index?zbid=$liveId")

    /**
     * The three agent-code paths are the only ones that embed userId, exactly as it was given to
     * the constructor.
     */
    fun couponCodeDestination(): MineDestination =
        destination("coupon_code", "/live/m/agent/couponCode?zbid=$liveId&customerId=$userId")

    fun deliveryCodeDestination(): MineDestination =
        destination("delivery_code", "/live/m/agent/deliveryCode?zbid=$liveId&customerId=$userId")

    fun customerCodeDestination(): MineDestination =
        destination(
            "customer_code",
            "/live/m/agent/customerDetail?customerId=$userId" +
                "&zbid=$liveId&isCustomerCode=1&isSingle=1&isAgent=true",
        )

    /**
     * No separator is added, so every path here starts with a slash to join the base URL.
     */
    private fun destination(name: String, path: String): MineDestination =
        MineDestination(route = name, url = "$baseUrl$path")

    companion object {
        // Reads the domain at call time rather than using a stored base URL, and puts liveId in
        // the URL unchanged, with no zbid substitution.
        fun buildMineIndexUrl(liveId: String): String {
            return "${LiveRoomsSwitchUtils.getDomainUrl().trimEnd(*charArrayOf())}/live/m/mine/index?zbid=$liveId"
        }

        fun starjoyDestination(): MineDestination {
            val url = if ("".contains("", ignoreCase = true)) "" else ""
            return MineDestination(
                route = "starjoy",
                url = url,
            )
        }
    }
}
