/*
 * Represents one configured bottom-menu entry of the main screen and builds the Fragment for its
 * tab. createFragment branches on the string type code, and for some types on substrings of link.
 * It picks a native fragment from MainBottomMenu, a fragment that opens the link, or a Flutter
 * fragment. Each Flutter fragment needs a FlutterBridgeHost activity on ActivityStackManager's
 * stack, gets an engine id from FlutterEngineManager and is built by FlutterFragmentFactory. For
 * order and goods-detail types, resolveFlutterPageSpec maps type and link to a page spec, and
 * checkConfigLink rewrites relative links against a host in place.
 */
package com.norvovia.bean

import androidx.fragment.app.Fragment
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.controller.NativeLinkResolver
import com.norvovia.flutter.bridge.FlutterBridgeHost
import com.norvovia.flutter.bridge.FlutterBridgeRegistry
import com.norvovia.flutter.engine.FlutterEngineManager
import com.norvovia.flutter.model.FlutterNavigationRequest
import com.norvovia.flutter.model.FlutterPageSpec
import com.norvovia.flutter.navigation.FlutterFragmentFactory
import com.norvovia.flutter.navigation.FlutterPageSpecs
import com.norvovia.flutter.navigation.ShortVideoRoutes
import com.norvovia.utils.LiveRoomsSwitchUtils

/**
 * All properties have defaults, so the class can be built with no arguments; link is the only var
 * because checkConfigLink rewrites it in place.
 */
data class RemoteMainBottomMenu(
    val id: String? = "",
    /**
     * 菜单类型
     * 1-首页
     * 2-我的
     * 6-短视频
     * 7-商品详情
     * 10-客服
     * 15-关注我们
     * 27-商城
     * 28-商城订单
     */
    val type: String? = "",
    val title: String? = "",
    var link: String? = "",
    val defaultImg: String? = "",// 默认图
    val focusImg: String? = "",// 选中图
    val createTime: Long? = null,
    val topCategoryNav: Int? = null,// 短视频分类导航配置
    /** Set by copy() when a menu must count as new (a different instance that is not equal). */
    val elapsedRealtimeNanos: Long = 0L,
    ) :
    MainBottomMenu() {
    /**
     * Customer-service (10) and follow-us (15) menus run an action instead of showing a page:
     * createFragment returns null for them and checkConfigLink leaves their link unchanged.
     */
    val isActionMenu: Boolean
        get() = type == MENU_TYPE_CUSTOMER_SERVICE ||
                type == MENU_TYPE_FOLLOW_US


    /**
     *根据类型创建fragment
     * */
    override fun createFragment(): Fragment? {
        if (isActionMenu) return null
        // Checked before every other type, so any non-action menu whose link ShortVideoRoutes
        // recognises opens the Flutter short-video tab; type 37 reaches the native short-video
        // fragment only when its link is not recognised.
        if (type == "6" || ShortVideoRoutes.fromUrl(link) != null) {
            return createFlutterShortVideoFragment()
        }
        if (type == MENU_TYPE_HOME) {
            // 本地版首页开关
            if (LiveRoomsSwitchUtils.isNativeHome()) {
                return MainBottomMenu.createFlutterHomeFragment()
            }
            return MainBottomMenu.createHomeFragment()
        }
        // Types 2 and 100 skip this block and end at createWeFragment; every other type is handled
        // inside it, and unknown types open their link.
        if (type != MENU_TYPE_MINE && type != MENU_TYPE_MINE100) {
            if (type == MENU_TYPE_SHORT_VIDEO) {
                return MainBottomMenu.createShortVideoFragment()
            }
            if (type == MAIN_BOTTOM_MENU_TYPE_MALL) {
                // Course-detail links in a mall menu open as a link page; any other link,
                // including null, shows the Flutter sort list.
                return if (link?.contains("/live/m/course/detail") == true) {
                    MainBottomMenu.createOpenLinkFragment(link)
                } else {
                    createFlutterSortListFragment()
                }
            }
            if (type == MENU_TYPE_MESSAGE) {// 消息页面
                return MainBottomMenu.createMsgFragment(link)
            }
            if (type == MAIN_BOTTOM_MENU_TYPE_MY_ORDER || type == MAIN_BOTTOM_MENU_TYPE_MY_ORDER104) {
                // Audio, video and image-text detail links open directly; anything else, null
                // included, tries the Flutter order list, which itself falls back to the link when
                // no spec resolves.
                return if (link?.contains("/live/m/audio/detail") == true
                    || link?.contains("/live/m/video/detail") == true
                    || link?.contains("/live/m/image-text/detail") == true
                ) {
                    MainBottomMenu.createOpenLinkFragment(link)
                } else {
                    createFlutterOrderListFragment()
                }
            }
            if (type == MAIN_BOTTOM_MENU_TYPE_GOODS_DETAILS) {
                return createFlutterGoodsDetailsFragment()
            }

            return MainBottomMenu.createOpenLinkFragment(link)
        }
        return MainBottomMenu.createWeFragment()
    }



    private fun createFlutterGoodsDetailsFragment(): Fragment? {
        return createFlutterMenuFragment()
    }

    private fun createFlutterMenuFragment(): Fragment? {
        // A null spec means the type and link have no Flutter page, so the link opens instead; a
        // missing host returns null with no fallback.
        val spec = resolveFlutterPageSpec() ?: return MainBottomMenu.createOpenLinkFragment(link)
        // The stack is scanned newest first, so the most recently opened FlutterBridgeHost
        // activity is used.
        val host = ActivityStackManager.activities
            .asReversed()
            .firstOrNull { it is FlutterBridgeHost } as? FlutterBridgeHost
            ?: return null
        // Passing flutterMenuKey keys the engine per menu, unlike the short-video and sort-list
        // paths, which omit it.
        val engineId = FlutterEngineManager.getOrCreateFragmentEngineId(spec, host, flutterMenuKey)
        return FlutterFragmentFactory.createCached(engineId)
    }

    /**
     * Uses a non-blank id, else type and link joined by a colon: with id "", type "28" and a null
     * link the key is "28:null", so menus without ids share a key when type and link match.
     */
    internal val flutterMenuKey: String
        get() = id?.takeIf { it.isNotBlank() } ?: "$type:$link"

    // 根据类型和链接解析为进入Flutter页面的目标信息
    internal fun resolveFlutterPageSpec(
        zbId: String = LiveRoomsSwitchUtils.getZBId() ?: "",
        userId: String = VzanSPUtils.getCookieBean()?.id.orEmpty()
    ): FlutterPageSpec? {
        // The defaults read zbId and the cookie user id at call time, using "" when absent; only
        // order types (28, 104) and goods detail (7) can yield a spec.
        if (type != MAIN_BOTTOM_MENU_TYPE_MY_ORDER &&
            type != MAIN_BOTTOM_MENU_TYPE_MY_ORDER104 &&
            type != MAIN_BOTTOM_MENU_TYPE_GOODS_DETAILS
        ) return null
        // Type 28 ignores its link and always targets "/order" with no arguments; type 104 does so
        // only when its link is blank, otherwise its link is resolved like type 7, and a non-Page
        // destination ends with null.
        val destination = if (type == MAIN_BOTTOM_MENU_TYPE_MY_ORDER || (type == MAIN_BOTTOM_MENU_TYPE_MY_ORDER104 && link.isNullOrBlank())) {
            // 兼容路由名和链接路由不一致：补齐订单列表的 Flutter 页面路径
            NativeLinkResolver.Destination.Page(
                route = "/order",
                arguments = emptyMap()
            )
        } else {
            // 根据后台的链接，解析为 Flutter 页面
            (NativeLinkResolver.resolve(link.orEmpty(), zbId) as? NativeLinkResolver.Destination.Page)
                ?: return null
        }

        // A 104 link resolving to a route other than "/order", or a 7 link not resolving to
        // "/goods-detail", gives null, which sends createFlutterMenuFragment to the open-link
        // fallback.
        return if (type == MAIN_BOTTOM_MENU_TYPE_MY_ORDER || (type == MAIN_BOTTOM_MENU_TYPE_MY_ORDER104 && destination.route == "/order")) {
            FlutterPageSpecs.orderList(false, arguments = destination.arguments, zbId = zbId, userId = userId)
        } else if (type == MAIN_BOTTOM_MENU_TYPE_GOODS_DETAILS && destination.route == "/goods-detail") {
            // 商品详情
            FlutterPageSpecs.goodsDetails(
                false,
                (destination.arguments["goodsId"] as String?) ?: "",
                arguments = destination.arguments,
                zbId = zbId,
                userId = userId
            )
        } else {
            null
        }

    }


    private fun createFlutterOrderListFragment(): Fragment? {
        return createFlutterMenuFragment()
    }

    private fun createFlutterShortVideoFragment(): Fragment? {
        val host = ActivityStackManager.activities
            .asReversed()
            .firstOrNull { it is FlutterBridgeHost } as? FlutterBridgeHost
            ?: return null
        val zbId = LiveRoomsSwitchUtils.getZBId() ?: ""
        // The tab spec is built from link, the current zbId (or "") and topCategoryNav.
        val spec = ShortVideoRoutes.tab(link, zbId,topCategoryNav)
        val engineId = FlutterEngineManager.getOrCreateFragmentEngineId(
            pageSpec = spec,
            host = host
        )
        // Navigation and the session notice both happen before the cached fragment is created, so
        // the engine is on the tab route with the current zbId when the fragment is returned.
        FlutterEngineManager.navigate(
            engineId = engineId,
            request = FlutterNavigationRequest(
                route = spec.route,
                arguments = spec.arguments
            )
        )
        FlutterBridgeRegistry.notifySessionChanged(engineId, zbId)
        return FlutterFragmentFactory.createCached(
            engineId = engineId
        )
    }

    private fun createFlutterSortListFragment(): Fragment? {
        val host = ActivityStackManager.activities
            .asReversed()
            .firstOrNull { it is FlutterBridgeHost } as? FlutterBridgeHost
            ?: return null
        // The sort-list spec takes zbId and the cookie user id, each "" when missing.
        val engineId = FlutterEngineManager.getOrCreateFragmentEngineId(
            pageSpec = FlutterPageSpecs.homeSortList(LiveRoomsSwitchUtils.getZBId() ?: "", VzanSPUtils.getCookieBean()?.id ?: "", false),
            host = host
        )
        return FlutterFragmentFactory.createCached(
            engineId = engineId
        )
    }


    companion object {
        const val MENU_TYPE_HOME = "1"
        const val MENU_TYPE_MINE = "2"
        const val MAIN_BOTTOM_MENU_TYPE_GOODS_DETAILS = "7"
        const val MENU_TYPE_CUSTOMER_SERVICE = "10"
        const val MENU_TYPE_MINE100 = "100"
        const val MENU_TYPE_MESSAGE = "22"
        const val MENU_TYPE_FOLLOW_US = "15"
        const val MAIN_BOTTOM_MENU_TYPE_MY_ORDER = "28"
        const val MAIN_BOTTOM_MENU_TYPE_MY_ORDER104 = "104"
        const val MAIN_BOTTOM_MENU_TYPE_MALL = "27"
        const val MENU_TYPE_SHORT_VIDEO = "37"


        /**
         * Mutates each element in place and returns the same list, with null staying null. Only
         * non-empty links not starting with "http" are rewritten, and the join leaves exactly one
         * slash: host "h/" with link "/mall" gives "h/mall", as does host "h" with link "mall".
         */
        fun checkConfigLink(host: String, oldList: List<RemoteMainBottomMenu>?): List<RemoteMainBottomMenu>? {
            oldList?.forEach {
                if (!it.isActionMenu) {
                    val docLink = it.link ?: ""
                    if (docLink.isNotEmpty() && !docLink.startsWith("http")) {
                        it.link = "${host.removeSuffix("/")}/${docLink.removePrefix("/")}"
                    }
                }
            }
            return oldList
        }
    }
}
