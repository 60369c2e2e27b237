/*
 * Maps integer menu ids to navigation destinations and drawable icons for the "mine" menu.
 * buildDestination handles ids 99 and 66 first, since neither carries a URL. For other ids it
 * takes a non-blank custom URL or the built-in path from resolveMenuUrl. Relative paths are joined
 * to domainUrl, while "drama:" markers and http(s) URLs pass through unchanged. The two icon maps
 * are read by id through getIconResId and getLineTopIconResId, and an id missing from a map yields
 * null. The object keeps no mutable state: every member is a constant, an immutable map or a
 * function.
 */
package com.norvovia.viewmodel

import androidx.annotation.DrawableRes
import com.norvovia.R
import com.norvovia.bean.MineDestination

internal object MineMenuRegistry {

    /**
     * When the caller's liveId equals this value, resolveMenuUrl puts "0" into the order-style
     * URLs instead of the id itself.
     */
    const val defaultLiveId = "75999"

    const val appDownloadUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=cn.pengxun.vzanlive"

    /**
     * Handled before any URL lookup, so the destination always has an empty url. resolveMenuUrl
     * also returns null for this id.
     */
    const val scanVerifyId = 66

    /**
     * Handled before any URL lookup in buildDestination, so the destination always has an empty
     * url even when a custom URL is supplied.
     */
    const val pickupSettingsId = 99

    fun buildDestination(
        menuId: Int,
        liveId: String,
        domainUrl: String,
        customUrl: String? = null,
        generalizeUserId: String = ""
    ): MineDestination? {
        // Checked ahead of the custom URL, so ids 99 and 66 ignore customUrl. Id 66 needs this
        // early return because resolveMenuUrl gives null for it, which would otherwise drop the
        // item.
        if (menuId == pickupSettingsId) {
            return MineDestination(route = "menu_$menuId", url = "")
        }
        if (menuId == scanVerifyId) {
            return MineDestination(route = "menu_$menuId", url = "")
        }

        // A non-blank customUrl takes precedence, and a null or blank one falls back to
        // resolveMenuUrl. If that also returns null (an unknown id, 59, or 17 without a usable
        // generalize id), the whole result is null and callers drop the menu item.
        val relativeUrl =
            customUrl?.takeIf { it.isNotBlank() } ?: resolveMenuUrl(menuId, liveId, generalizeUserId) ?: return null
        // Trimming both sides joins the parts with exactly one slash. For example, domainUrl
        // "base/" and path "/live/mymanage" give "base/live/mymanage", and "base" with
        // "live/mymanage" gives the same result.
        val absoluteUrl = when {
            // The "drama:" markers produced for ids 75 and 76 are kept verbatim so they are not
            // prefixed with the domain. This prefix check is case-sensitive.
            relativeUrl.startsWith("drama:") -> relativeUrl

            relativeUrl.startsWith("http://", ignoreCase = true) -> relativeUrl
            relativeUrl.startsWith("https://", ignoreCase = true) -> relativeUrl
            else -> "${domainUrl.trimEnd('/')}/${relativeUrl.trimStart('/')}"
        }
        // The route is "menu_<id>" on every branch, whatever form the URL takes.
        return MineDestination(route = "menu_$menuId", url = absoluteUrl)
    }

    /**
     * Returns null for ids with no entry in iconResById.
     */
    @DrawableRes
    fun getIconResId(menuId: Int): Int? = iconResById[menuId]

    /**
     * Only a subset of ids have a line-top variant. Id -10, for example, has a primary icon but
     * this returns null for it.
     */
    @DrawableRes
    fun getLineTopIconResId(menuId: Int): Int? = lineTopIconResById[menuId]

    /**
     * The state value is inserted verbatim: buildOrderUrl("0", 1) yields
     * "/live/m/order/myorder?zbid=0&tpid=0&state=1".
     */
    fun buildOrderUrl(zbid: String, state: Int): String {
        return "/live/m/order/myorder?zbid=$zbid&tpid=0&state=$state"
    }

    @JvmField
    val iconResById = mapOf(
        -10 to R.drawable.ic_mine_live_home,
        -9 to R.drawable.ic_mine_live_manage,
        -8 to R.drawable.ic_mine_live_mine,
        -7 to R.drawable.ic_mine_live_marketing,
        10 to R.drawable.ic_mine_marketing_pintuan,
        11 to R.drawable.ic_mine_marketing_choujiang,
        12 to R.drawable.ic_mine_marketing_toupiao,
        13 to R.drawable.ic_mine_marketing_jingpai,
        14 to R.drawable.ic_mine_marketing_manghe,
        15 to R.drawable.ic_mine_marketing_xianshanghuodong,
        27 to R.drawable.ic_mine_marketing_wodezhibo,
        34 to R.drawable.ic_mine_collect_card,
        77 to R.drawable.ic_mine_agent_icon,
        88 to R.drawable.ic_mine_assist,
        110 to R.drawable.ic_mine_regional_center,
        111 to R.drawable.ic_mine_branch_company,
        112 to R.drawable.welfare_center,
        75 to R.drawable.ic_mine_yijiesuoduanju,
        76 to R.drawable.ic_mine_yijiesuoduanju,
        -6 to R.drawable.ic_mine_weifukuan,
        -5 to R.drawable.ic_mine_daifahuo,
        -4 to R.drawable.ic_mine_daishouhuo,
        -3 to R.drawable.ic_mine_quanbudingdan,
        6 to R.drawable.ic_mine_zuoye,
        7 to R.drawable.ic_mine_kaoshi,
        8 to R.drawable.ic_mine_zhengshu,
        9 to R.drawable.ic_mine_xuefen,
        17 to R.drawable.ic_mine_tuiguangzhongxin,
        18 to R.drawable.ic_mine_yaoqingjiangli,
        19 to R.drawable.ic_mine_duihuanzhongxin,
        20 to R.drawable.ic_mine_piaoquanhexiao,
        21 to R.drawable.ic_mine_zengsongjilu,
        22 to R.drawable.ic_mine_weizanzhibo,
        23 to R.drawable.ic_mine_wodejiangpin,
        24 to R.drawable.ic_mine_zhanghaoshezhi,
        25 to R.drawable.ic_mine_wodekecheng,
        26 to R.drawable.ic_mine_wodexuexi,
        28 to R.drawable.ic_mine_xunlianying,
        29 to R.drawable.ic_mine_zhuanlan,
        31 to R.drawable.ic_mine_zizhuhexiaoshangpin,
        32 to R.drawable.ic_mine_zizhuhexiao,
        33 to R.drawable.ic_mine_zizhuhexiaojilu,
        36 to R.drawable.ic_mine_hexiaojilu,
        37 to R.drawable.ic_mine_jifenhexiaojilu,
        38 to R.drawable.ic_mine_guankanjilu,
        39 to R.drawable.ic_mine_zengsongjilu_gcfgjmc0,
        40 to R.drawable.ic_mine_saomahexiao_i726fllk,
        59 to R.drawable.ic_mine_book_04,
        66 to R.drawable.ic_mine_saomahexiao,
        73 to R.drawable.ic_mine_mendianzhongxin,
        81 to R.drawable.ic_mine_kefuxiaoxi,
        83 to R.drawable.ic_mine_xiepingjia,
        99 to R.drawable.ic_mine_zitishezhi
    )

    /**
     * Every key here also appears in iconResById, and ids such as -10 to -7, 10 to 15 and 75 to 77
     * have no line-top drawable.
     */
    @JvmField
    val lineTopIconResById = mapOf(
        -6 to R.drawable.ic_mine_weifukuan_line_top,
        -5 to R.drawable.ic_mine_daifahuo_line_top,
        -4 to R.drawable.ic_mine_daishouhuo_line_top,
        -3 to R.drawable.ic_mine_quanbudingdan_line_top,
        6 to R.drawable.ic_mine_zuoye_line_top,
        7 to R.drawable.ic_mine_kaoshi_line_top,
        8 to R.drawable.ic_mine_zhengshu_line_top,
        9 to R.drawable.ic_mine_xuefen_line_top,
        17 to R.drawable.ic_mine_tuiguangzhongxin_line_top,
        18 to R.drawable.ic_mine_yaoqingjiangli_line_top,
        19 to R.drawable.ic_mine_duihuanzhongxin_line_top,
        20 to R.drawable.ic_mine_piaoquanhexiao_line_top,
        21 to R.drawable.ic_mine_zengsongjilu_line_top,
        22 to R.drawable.ic_mine_weizanzhibo_line_top,
        23 to R.drawable.ic_mine_wodejiangpin_line_top,
        24 to R.drawable.ic_mine_zhanghaoshezhi_line_top,
        25 to R.drawable.ic_mine_wodekecheng_line_top,
        26 to R.drawable.ic_mine_wodexuexi_line_top,
        28 to R.drawable.ic_mine_xunlianying_line_top,
        29 to R.drawable.ic_mine_zhuanlan_line_top,
        31 to R.drawable.ic_mine_zizhuhexiaoshangpin_line_top,
        32 to R.drawable.ic_mine_zizhuhexiao_line_top,
        33 to R.drawable.ic_mine_zizhuhexiaojilu_line_top,
        36 to R.drawable.ic_mine_hexiaojilu_line_top,
        37 to R.drawable.ic_mine_jifenhexiaojilu_line_top,
        38 to R.drawable.ic_mine_guankanjilu_line_top,
        39 to R.drawable.ic_mine_zengsongjilu_gcfgjmc0_line_top,
        40 to R.drawable.ic_mine_saomahexiao_i726fllk_line_top,
        59 to R.drawable.ic_mine_book_04_line_top,
        66 to R.drawable.ic_mine_saomahexiao_line_top,
        73 to R.drawable.ic_mine_mendianzhongxin_line_top,
        81 to R.drawable.ic_mine_kefuxiaoxi_line_top,
        83 to R.drawable.ic_mine_xiepingjia_line_top,
        99 to R.drawable.ic_mine_zitishezhi_line_top
    )

    /**
     * The result is a relative path, an absolute URL (id 22), a "drama:" marker (ids 75, 76) or
     * null. Null means the id has no built-in link.
     */
    fun resolveMenuUrl(menuId: Int, liveId: String, generalizeUserId: String): String? {
        // Only the order ids -6 to -3, ids 14, 77 and 3 use menuLiveId; every other branch embeds
        // liveId unchanged. With liveId "75999", id -3 gives "...zbid=0&tpid=0&state=0", while id
        // 10 still gives "...zbId=75999".
        val menuLiveId = if (liveId == defaultLiveId) "0" else liveId
        // The order ids map to list states: -6 to 1, -5 to 2, -4 to 3 and -3 to 0.
        return when (menuId) {
            -6 -> buildOrderUrl(menuLiveId, 1)
            -5 -> buildOrderUrl(menuLiveId, 2)
            -4 -> buildOrderUrl(menuLiveId, 3)
            -3 -> buildOrderUrl(menuLiveId, 0)

            10 -> "/live/m/group/record?zbId=$liveId"
            11 -> "/live/m/mine/awardList?zbid=$liveId"
            12 -> "/live/mk/vote/myVoteList?zbid=$liveId"
            13 -> "/live/bidding?zbid=$liveId#/"
            // Id 14 reuses the all-orders URL with state 0.
            14 -> buildOrderUrl(menuLiveId, 0)
            15 -> "/live/m/MyActivity?zbid=$liveId"
            // Id 17 needs a generalize user id that is neither blank nor "0". Otherwise the whole
            // lookup returns null and the item is dropped unless it has its own URL.
            17 -> {
                val generalizeId =
                    generalizeUserId.takeIf { it.isNotBlank() && it != "0" } ?: return null
                "/plug-ins/#/generalize/${generalizeId}?generalizeShopId=0"
            }

            18 -> "/live/MyDistrGenera?zbid=$liveId"
            19 -> "/live/m/exchange/center?zbid=$liveId"
            20 -> "/live/m/myVerifyCouponList?zbid=$liveId"
            // Ids 21 and 30 lead to the same record page.
            21, 30 -> "/live/m/mine/buyRecord?zbid=$liveId"
            22 -> appDownloadUrl
            23 -> "/live/m/mine/awardList?zbid=$liveId"
            24 -> "/plug-ins/#/Account?zbid=$liveId"
            25 -> "/live/m/course-lesson/list?zbid=$liveId"
            26 -> "/live/m/study/situation?zbid=$liveId"
            27 -> "/plug-ins/#/FixupIndex/$liveId?shareuid=0"
            28 -> "/live/m/camp/list?zbid=$liveId"
            29 -> "/live/m/special/list?zbid=$liveId"
            31 -> "/live/m/order/myorder?zbid=$liveId&tpid=0&isSelfVerification=true"
            32 -> "/live/m/myCouponList?type=verify&isSelfVerification=true&zbid=$liveId"
            33 -> "/live/m/mine/userVerify?zbid=$liveId"
            34 -> "/live/page/collectCard?zbid=$liveId"
            36 -> "/live/m/verify/verifyRecord?zbid=$liveId"
            37 -> "/live/m/memberPoints/order?zbid=$liveId&tab=0"
            38 -> "/live/page/watchHistory?zbid=$liveId"
            39 -> "/live/m/gift/record?zbid=$liveId"
            40 -> "/live/page/violation/fillInTheInfo?zbid=$liveId&type=0"
            // Id 59 has no built-in link, so it is shown only when the item's JSON supplies a url
            // or link.
            59 -> null
            6 -> "/live/m/homework/correct/task?zbid=$liveId"
            7 -> "/live/m/exam/correct/task?zbid=$liveId"
            8 -> "/live/m/cert/list?zbid=$liveId"
            9 -> "/live/m/credit/center?zbid=$liveId"
            66 -> null
            75 -> "drama:collection"
            76 -> "drama:unlock"
            77 -> "/live/m/agent/index?zbid=$menuLiveId"
            81 -> "/customerservice/h5/chat-session?source=9&zbid=$liveId"
            83 -> "/live/m/order/review-list?zbid=$liveId"
            88 -> "/live/m/assist/index?zbid=$liveId"
            112 -> "/live/m/welfare/myAssets?zbid=$liveId"
            73 -> "/live/m/storelogin/method?zbid=$liveId"
            110 -> "/live/m/storelogin/method?zbid=$liveId&type=1"
            111 -> "/live/m/storelogin/method?zbid=$liveId&type=2"
            -10 -> "/plug-ins/#/FixupIndex/$liveId?shareuid=0"
            -9 -> "/live/livelist-$liveId"
            -8 -> "/live/mymanage"
            -7 -> "/live/relaymarketlist"
            // Id 3 is the only non-order id besides 14 and 77 that substitutes "0" for the default
            // live id.
            3 -> "/live/m/myCouponList?zbid=$menuLiveId&tpid=0&state=0"
            4 -> "/live/m/memberPoints/index?zbid=$liveId"
            5 -> "/live/m/income?cashIntoType=1&zbid=$liveId"
            else -> null
        }
    }
}
