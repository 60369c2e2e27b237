/*
 * Connects requests coming from a Flutter page to native Android screens, intents and dialogs, on
 * behalf of the FragmentActivity that hosts the page. Most requests arrive through openNativePage,
 * which routes on the page string to a private opener. Each opener reads loosely typed values from
 * request.params, then starts an activity, opens a Flutter page through FlutterHostActivity or
 * shows a toast. Two flows run through activity-result launchers created with the delegate,
 * scanning and switching rooms. Those flows share state across the round trip: pendingScanRegion,
 * plus a snapshot of user id, union id and audit flag that is checked again after each suspension.
 * The boolean flags openingAgentCenter and openingWechatAuthorization keep a second request from
 * starting while a coroutine from the first is still running.
 */
package com.norvovia.flutter.bridge

import permission.PermissionMessage
import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.controller.ComponentNavigator
import com.norvovia.controller.NativeLinkResolver
import com.norvovia.controller.ScanController
import com.norvovia.dialog.WeChatAuthorizationDialog
import com.norvovia.flutter.engine.FlutterEngineManager
import com.norvovia.flutter.model.FlutterBootstrapContext
import com.norvovia.flutter.model.FlutterNativePageRequest
import com.norvovia.flutter.model.FlutterPageSpec
import com.norvovia.flutter.navigation.FlutterHostActivity
import com.norvovia.flutter.navigation.MemberRoutes
import com.norvovia.ui.home.ShopLiveSwitchActivity
import com.norvovia.utils.DeviceOsUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.TeenModeManager
import com.norvovia.viewmodel.HomeTopicSubscriptionResult
import com.norvovia.viewmodel.HomeTopicSubscriptionStatus
import com.norvovia.viewmodel.ShopLiveSwitchViewModel
import vzan.live.chuan_shan_jia.activity.ShortPlayCollectionListActivity
import vzan.live.chuan_shan_jia.activity.ShortPlayUnlockListActivity
import com.hjq.permissions.XXPermissions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Adapts FlutterBridge host capabilities to the page currently owning Flutter.
 */
class FlutterBridgeHostDelegate(
    val activity: FragmentActivity,
    private val onClose: () -> Unit
) {
    companion object {
        private const val PAGE_GOODS_DETAIL = "flutterGoodsDetail"

        /**
         * Holds "memberRegistration" only when DeviceOsUtils.isHuaweiNonPureHarmonyOs() returns
         * true, and is an empty set otherwise. Both this companion function and the instance
         * method homeComponentCapabilities return it.
         */
        fun defaultHomeComponentCapabilities(): Set<String> = buildSet {
            if (DeviceOsUtils.isHuaweiNonPureHarmonyOs()) {
                add("memberRegistration")
            }
        }

        private fun subscribeHomeTopicResult(
            function: (FlutterHomeTopicSubscriptionResult) -> Unit,
            nativeResult: HomeTopicSubscriptionResult
        ) {
            function(
                FlutterHomeTopicSubscriptionResult(
                    status = when (nativeResult.status) {
                        HomeTopicSubscriptionStatus.SUBSCRIBED -> "subscribed"
                        HomeTopicSubscriptionStatus.SUBMITTED -> "submitted"
                        HomeTopicSubscriptionStatus.CANCELLED -> "cancelled"
                        HomeTopicSubscriptionStatus.FAILED -> "failed"
                    },
                    isSubscribed = nativeResult.isSubscribed,
                    message = nativeResult.message
                )
            )
        }
    }

    /**
     * Set while openAgentCenterFlow runs, so repeated agent requests are dropped instead of
     * starting parallel flows. It is reset in a finally block.
     */
    private var openingAgentCenter = false
    /**
     * Set while the authorization dialog coroutine runs; openWechatAuthorization returns at once
     * while it is true.
     */
    private var openingWechatAuthorization = false
    /**
     * Written just before the scanner is launched and read once by scanBindLauncher. A null value
     * means no scan is pending, so a scan result that arrives in that state is ignored.
     */
    private var pendingScanRegion: String? = null

    /**
     * Created in the constructor because AndroidX requires registerForActivityResult to be called
     * before the activity reaches STARTED, and throws otherwise. The delegate must therefore be
     * built early in the activity lifecycle.
     */
    private val scanBindLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // Capture the region before resetting it so every result consumes the
        // pending scan state.
        val region = pendingScanRegion
        pendingScanRegion = null
        val scanResult = result.data?.getStringExtra("scan_result")
        // A cancelled or empty scan returns no "scan_result" extra. It stops here, but the pending
        // region has already been cleared above.
        if (scanResult.isNullOrBlank()) return@registerForActivityResult
        region ?: return@registerForActivityResult
        // The launch uses lifecycleScope, so scan handling is cancelled if the activity is
        // destroyed. The current room id, or an empty string, is passed along with the region.
        activity.lifecycleScope.launch {
            ScanController.handleScan(
                scanResult,
                region,
                LiveRoomsSwitchUtils.getZBId().orEmpty(),
                activity
            )
        }
    }

    /**
     * Receives the result of ShopLiveSwitchActivity. Only RESULT_OK with a non-blank switched room
     * id goes on to preloading.
     */
    private val roomListLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // After a successful switch, warm up the home page of the new room.
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val roomId = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value?.mShopSwitch?.id
            ?.takeIf { it.isNotBlank() }
            ?: return@registerForActivityResult
        // The session identity at the moment of the result. It is compared again after each point
        // where the coroutine may wait, so work started for one user never preloads for another.
        val ownerAtRequest = Triple(VzanSPUtils.getUserId(), VzanSPUtils.getUnionId(), VzanSPUtils.isAuditVersion)
        activity.lifecycleScope.launch {
            try {
                if (ownerAtRequest != Triple(VzanSPUtils.getUserId(), VzanSPUtils.getUnionId(), VzanSPUtils.isAuditVersion)) return@launch
                // Suspends until the Flutter engine is ready. A false result means initialization
                // did not succeed, and nothing is preloaded.
                if (!FlutterEngineManager.awaitInitialization()) return@launch
                // Everything is checked again after the wait: the coroutine is still active, the
                // activity is alive, the current room is still roomId and the session is
                // unchanged. If the user switched rooms again or logged out meanwhile, the stale
                // room is not preloaded.
                if (isActive &&
                    !activity.isFinishing &&
                    !activity.isDestroyed &&
                    LiveRoomsSwitchUtils.getZBId() == roomId &&
                    ownerAtRequest == Triple(VzanSPUtils.getUserId(), VzanSPUtils.getUnionId(), VzanSPUtils.isAuditVersion)
                ) {
                    FlutterEngineManager.preloadHome(roomId)
                }
            } catch (e: CancellationException) {
                return@launch
            } catch (e: Exception) {
                LogUtils.info("FlutterBridge", "直播间首页预热失败: ${e.javaClass.simpleName}")
            }
        }
    }

    fun close() { onClose() }

    /**
     * Always answers with a single-entry map {"enabled": false}.
     */
    fun getQuickSwitchRooms(callback: (Map<String, Any>) -> Unit) {
        callback(mapOf("enabled" to false))
    }

    fun homeComponentCapabilities(): Set<String> = defaultHomeComponentCapabilities()

    /**
     * Returns false when MemberRoutes.fromUrl cannot map the url, so the caller can handle the
     * request another way. On success it starts the Flutter activity and sends "close" to the
     * callback.
     */
    fun openMemberRegistration(
        url: String,
        bootstrap: FlutterBootstrapContext,
        callback: (String) -> Unit
    ): Boolean {
        val spec = MemberRoutes.fromUrl(url, LiveRoomsSwitchUtils.getZBId().orEmpty()) ?: return false
        IntentUtils.startFlutterActivity(activity, spec)
        callback("close")
        return true
    }

    /**
     * Does nothing for a logged-in user. Otherwise it opens the login screen and closes the
     * current Flutter host through onClose.
     */
    fun requestLogin(callbackId: String?) {
        if (VzanSPUtils.isLoggedIn()) return
        IntentUtils.startLoginActivity(activity)
        onClose()
    }

    /**
     * Always answers with FlutterHomeTopicSubscriptionResult.unsupported().
     */
    fun subscribeHomeTopic(
        request: FlutterHomeTopicSubscriptionRequest,
        callback: (FlutterHomeTopicSubscriptionResult) -> Unit
    ) {
        callback(FlutterHomeTopicSubscriptionResult.unsupported())
    }

    /**
     * Always reports false. An exception thrown by the callback is logged by class name instead of
     * propagating to the bridge.
     */
    fun switchQuickSwitchRoom(id: String, callback: (Boolean) -> Unit) {
        runCatching { callback(false) }.exceptionOrNull()?.let {
            LogUtils.info("FlutterBridge", "切房结果回调失败: ${it.javaClass.simpleName}")
        }
    }

    fun openNativePage(request: FlutterNativePageRequest) {
        // Every request except "customerService" is logged at debug level.
        if (request.page != "customerService") {
            LogUtils.debug("====request==$request")
        }
        // Pages are matched by exact string. An unknown page that carries a non-blank "url" string
        // falls back to openH5; for example, page "promo" with url "/a" opens as H5. Without such
        // a url, a toast names the page.
        when (request.page) {
            "h5" -> openH5(request)
            "h5path" -> openH5Path(request)
            "flutterPage" -> openFlutterPage(request)
            "openBrowser" -> openBrowser(request)
            "tel" -> openTel(request)
            "openMap" -> openMap(request)
            PAGE_GOODS_DETAIL -> openGoodsDetail(request)
            "wechatAuth" -> openWechatAuthorization()
            "shop" -> openShop(request)
            "searchList" -> openSearchList(request)
            "goodsList" -> openGoodsList(request)
            "orderList" -> openOrderList(request)
            "cart" -> openCart(request)
            "navigate" -> navigate(request)
            "settings" -> openSettings()
            "selfVerify" -> openSelfVerify()
            "refund" -> openRefund(request)
            "agent" -> openAgent(request)
            "scanBind" -> openScanBind(request)
            "roomList" -> openRoomList()
            "share" -> openShare(request)
            "customerService" -> openCustomerService(request)
            "dramaCenter" -> openDramaCenter(request)
            else -> if (!(request.params["url"] as? String).isNullOrBlank()) openH5(request) else {
                ToastUtil.show("Flutter 请求打开未知原生页面：${request.page}")
            }
        }
    }

    private fun openFlutterPage(request: FlutterNativePageRequest) {
        val spec = request.toFlutterPageSpec()
        // toFlutterPageSpec returns null when the request cannot form a page spec. The user then
        // gets a toast and nothing opens.
        if (spec == null) {
            ToastUtil.show("页面参数错误")
            return
        }
        openFlutterPage(spec)
    }

    private fun openFlutterPage(spec: FlutterPageSpec) {
        activity.startActivity(FlutterHostActivity.createIntent(activity, spec))
    }

    // 切换直播间：结果在 roomListLauncher 中处理。
    private fun openRoomList() {
        roomListLauncher.launch(ShopLiveSwitchActivity.Launcher.createIntent(activity))
    }

    // 扫一扫：相机权限通过后拉起扫码页，结果在 scanBindLauncher 中处理。
    private fun openScanBind(request: FlutterNativePageRequest) {
        // Only "0", "1" and "2" pass through; anything else becomes "0". For example, "5" or an
        // empty string both become "0".
        val region = request.stringParam("region").let {
            if (it in setOf("0", "1", "2")) it else "0"
        }
        // The interceptor shows the scan-permission explanation string while the camera permission
        // is requested.
        XXPermissions.with(activity)
            .permission(Manifest.permission.CAMERA)
            .interceptor(PermissionMessage(R.string.base_web_scan_permission_request))
            .request { _, granted ->
                if (!granted) {
                    ToastUtil.show("需要相机权限才能扫码")
                    return@request
                }
                // The region must be stored before the launch, because scanBindLauncher reads it
                // when the scanner returns.
                pendingScanRegion = region
                scanBindLauncher.launch(IntentUtils.startQRCodeScan(activity))
            }
    }

    private fun openDramaCenter(request: FlutterNativePageRequest) {
        // Only pageName "collection" or "unlock" maps to a screen. Any other value shows a toast.
        val intent = when (request.stringParam("pageName")) {
            "collection" -> ShortPlayCollectionListActivity.newIntent(activity)
            "unlock" -> ShortPlayUnlockListActivity.newIntent(activity)
            else -> null
        }
        if (intent == null) {
            ToastUtil.show("功能暂不可用")
            return
        }
        activity.startActivity(intent)
    }

    // 商品详情：有 zbId（或 zbid）时一并携带。
    private fun openGoodsDetail(request: FlutterNativePageRequest) {
        val goodsId = request.stringParam("goodsId")
        // A missing or blank goodsId stops here, since stringParam trims and returns an empty
        // string for null.
        if (goodsId.isEmpty()) { ToastUtil.show("商品参数错误"); return }
        activity.startActivity(
            FlutterHostActivity.createIntent(
                activity,
                FlutterPageSpec(
                    route = "/goods-detail",
                    source = "sortlist_goods",
                    arguments = buildMap {
                        put("goodsId", goodsId)
                        // "zbId" is preferred and "zbid" is the fallback, and the result is stored
                        // under the lowercase key "zbid". For example, zbId "" with zbid "12"
                        // gives {"goodsId", "zbid": "12"}. When both are empty, the key is left
                        // out.
                        request.stringParam("zbId").ifEmpty { request.stringParam("zbid") }
                            .takeIf { it.isNotEmpty() }
                            ?.let { put("zbid", it) }
                    }
                )
            )
        )
    }

    private fun openRefund(request: FlutterNativePageRequest) {
        openH5RelativePath(request)
    }

    private fun openSelfVerify() {
        val url = "/live/m/order/myorder?zbid=${LiveRoomsSwitchUtils.getZBId()}&tpid=0&isSelfVerification=true"
        ComponentNavigator.openWebPage(activity, -1, url, LiveRoomsSwitchUtils.getDomainUrl())
    }

    private fun openAgent(request: FlutterNativePageRequest) {
        // When useNativeAgentFlow is false or absent, the given url opens directly with the user's
        // encrypted id. An empty url does nothing.
        if (!request.booleanParam("useNativeAgentFlow")) {
            val url = request.stringParam("url").takeIf { it.isNotEmpty() }
            if (url != null) {
                IntentUtils.startAgentActivity(activity, url, VzanSPUtils.getEncryId())
            }
            return
        }
        // An explicit zbId parameter wins; otherwise the current room id is used. If both are
        // empty, a toast is shown.
        val zbId = request.stringParam("zbId").ifEmpty { LiveRoomsSwitchUtils.getZBId().orEmpty() }
        if (zbId.isEmpty()) {
            ToastUtil.show("直播间参数错误")
            return
        }
        val isAgentEntry = request.booleanParam("isAgent")

        // The finally block clears the flag even when the flow throws or is cancelled, so later
        // requests are not blocked forever.
        if (!openingAgentCenter) {
            openingAgentCenter = true
            activity.lifecycleScope.launch {
                try {
                    openAgentCenterFlow(zbId, this@FlutterBridgeHostDelegate, isAgentEntry)
                } finally {
                    openingAgentCenter = false
                }
            }
        }
    }

    private fun openMap(request: FlutterNativePageRequest) {
        // Latitude and longitude must arrive as numbers. A string such as "30.5" makes the cast
        // fail, and the method returns silently.
        val latitude = (request.params["latitude"] as? Number)?.toDouble() ?: return
        val longitude = (request.params["longitude"] as? Number)?.toDouble() ?: return
        val name = request.params["name"] as? String ?: ""
        val address = request.params["address"] as? String ?: ""
        // The name is used as the label, or the address when the name is blank. For latitude 30.5,
        // longitude 120.1 and name "A B", the uri is geo:30.5,120.1?q=30.5,120.1(A%20B).
        val label = name.ifBlank { address }
        val encodedLabel = Uri.encode(label)
        val geoUri = Uri.parse(
            "geo:$latitude,$longitude?q=$latitude,$longitude($encodedLabel)"
        )
        val mapIntent = Intent(Intent.ACTION_VIEW, geoUri)
        // Checking resolveActivity first lets a missing map app produce a toast instead of an
        // ActivityNotFoundException.
        if (mapIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(mapIntent)
        } else {
            ToastUtil.show("未检测到可用的地图应用")
        }
    }

    private fun openShare(request: FlutterNativePageRequest) {
        val url = request.params["url"] as? String ?: return
        if (url.isBlank()) return
        // Non-blank title and description are joined by newlines, then the url follows. Title "T"
        // with an empty description gives "T\n" plus the url; if both are blank, only the url is
        // sent.
        val text = listOf(request.stringParam("title"), request.stringParam("description"))
            .filter { it.isNotBlank() }
            .joinToString("\n")
            .let { if (it.isBlank()) url else "$it\n$url" }
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        try {
            activity.startActivity(Intent.createChooser(sendIntent, "分享"))
        } catch (_: Exception) {
            ToastUtil.show("分享失败")
        }
    }

    private fun openCustomerService(request: FlutterNativePageRequest) {
        error("Customer service SDK unavailable")
    }

    private fun openH5(request: FlutterNativePageRequest) {
        val url = request.params["url"] as? String ?: return
        if (url.isBlank()) return
        // Only a resolved Page destination whose route is "/my-coupon" opens natively as a Flutter
        // page with source "personal". Every other url, including other routes, goes to the H5
        // activity.
        val page = NativeLinkResolver.resolve(url, LiveRoomsSwitchUtils.getZBId()) as? NativeLinkResolver.Destination.Page
        if (page != null && page.route == "/my-coupon") {
            openFlutterPage(FlutterPageSpec(page.route, "personal", page.arguments))
        } else {
            IntentUtils.startH5TopicLiveActivity(activity, url)
        }
    }

    private fun openH5Path(request: FlutterNativePageRequest) {
        openH5RelativePath(request)
    }

    // 相对路径补齐前导 "/" 后交给原生 WebView 打开。
    private fun openH5RelativePath(request: FlutterNativePageRequest) {
        val url = request.params["url"] as? String ?: return
        if (url.isBlank()) return
        // Missing leading slashes are added, so "a/b" becomes "/a/b" and "/a/b" stays unchanged.
        // The path is opened against the current domain url.
        val path = if (url.startsWith("/")) url else "/$url"
        ComponentNavigator.openWebPage(activity, -1, path, LiveRoomsSwitchUtils.getDomainUrl())
    }

    private fun openBrowser(request: FlutterNativePageRequest) {
        val url = Uri.parse(request.stringParam("url"))
        // Only http and https urls are passed to an external browser. An empty parameter parses
        // with a null scheme and returns here.
        if (url.scheme !in setOf("http", "https")) return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, url))
        } catch (_: ActivityNotFoundException) {
            ToastUtil.show("无法打开浏览器")
        }
    }

    private fun openTel(request: FlutterNativePageRequest) {
        val phone = request.stringParam("phone")
        if (phone.isEmpty()) {
            ToastUtil.show("电话号码不能为空")
            return
        }
        // Any exception while starting the dial intent becomes a toast instead of crashing the
        // bridge call.
        try {
            activity.startActivity(
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
            )
        } catch (_: Exception) {
            ToastUtil.show("无法打开拨号界面")
        }
    }

    private fun openShop(request: FlutterNativePageRequest) {
        val route = request.params["route"] as? String ?: return
        // A missing or blank route is ignored without any feedback to the user.
        if (route.isBlank()) return
        openFlutterPage(FlutterPageSpec(route = route, source = "shop"))
    }

    private fun openSearchList(request: FlutterNativePageRequest) {
        val route = request.params["route"] as? String ?: return
        if (route.isBlank()) return
        // keyword and zbId are always present in the arguments, as empty strings when the request
        // lacks them.
        openFlutterPage(
            FlutterPageSpec(
                route = route,
                source = "search_list",
                arguments = mapOf(
                    "keyword" to request.stringParam("keyword"),
                    "zbId" to request.stringParam("zbId")
                )
            )
        )
    }

    private fun openGoodsList(request: FlutterNativePageRequest) {
        val route = request.params["route"] as? String ?: return
        if (route.isBlank()) return
        openFlutterPage(
            FlutterPageSpec(
                route = route,
                source = "sortlist_second",
                arguments = buildMap {
                    // classId, secondId and zbId are always put, as empty strings when absent. The
                    // display keys below are copied only when their string form is non-blank.
                    put("classId", request.stringParam("classId"))
                    put("secondId", request.stringParam("secondId"))
                    put("zbId", request.stringParam("zbId"))

                    listOf(
                        "listStyle",
                        "openLivingStatus",
                        "showSubscript",
                        "showTag",
                        "showSubtitle",
                        "showStock",
                        "showPrice",
                        "showSubPrice"
                    ).forEach { key ->
                        request.params[key]?.toString()?.takeIf { it.isNotBlank() }?.let {
                            put(key, it)
                        }
                    }
                }
            )
        )
    }

    private fun openOrderList(request: FlutterNativePageRequest) {
        openFlutterPage(
            FlutterPageSpec(
                route = "/order",
                source = "order_list",
                arguments = mapOf(
                    "state" to request.stringParam("state"),
                    "isGetRelationUser" to request.stringParam("isGetRelationUser")
                )
            )
        )
    }

    private fun openCart(request: FlutterNativePageRequest) {
        val route = request.params["route"] as? String ?: return
        // A blank route is ignored; otherwise the cart opens with source "cart" and no arguments.
        if (route.isNotBlank()) openFlutterPage(FlutterPageSpec(route, "cart"))
    }

    private fun openSettings() {
        IntentUtils.startSoftwareSettingsActivity(activity)
    }

    private fun navigate(request: FlutterNativePageRequest) {
        val route = request.stringParam("flutterRoute")
        val uri = Uri.parse(route)
        val path = uri.path
        // A route counts as Flutter only if it is relative and its path, with the query ignored,
        // is in this set. For example, "/order?state=1" has a null scheme and host and the path
        // "/order", so it matches.
        val isFlutterRoute = uri.scheme == null &&
            uri.host == null &&
            path in setOf(
                "/goods-detail",
                "/order",
                "/short-video",
                "/short-video/home",
                "/short-video/success",
                "/sortlist",
                "/sortlist/goods",
                "/member/index",
                "/member/frame-register",
                "/member/privilege",
                "/member/discount",
                "/member/redPacket"
            )

        if (!isFlutterRoute) {
            // Every other route is handed to ComponentNavigator.openLink with the raw parameters.
            // preferNative is true only for a Boolean true, not for the string "true".
            ComponentNavigator.openLink(
                activity,
                (request.params["linkType"] as? Number)?.toInt(),
                request.params["link"] as? String,
                request.params["domainUrl"] as? String,
                request.params["appId"] as? String,
                request.params["appUsername"] as? String,
                request.params["goodsId"] as? String,
                request.params["generalizeShopId"] as? String,
                request.params["agt"] as? String,
                request.params["preferNative"] == true
            )
            return
        }

        // "/sortlist" opens through the "link" parameter rather than the Flutter route string.
        if (uri.path == "/sortlist") {
            ComponentNavigator.openPage(activity, -1, request.stringParam("link"), null)
            return
        }
        // All "/short-video" paths open the "link" parameter in the H5 activity.
        if (path.orEmpty().startsWith("/short-video")) {
            IntentUtils.startH5TopicLiveActivity(activity, request.stringParam("link"))
            return
        }

        // Teen mode blocks Flutter routes except link types 4 and 1000.
        val linkType = (request.params["linkType"] as? Number)?.toInt()
        // A missing linkType is not in the set, so it is blocked whenever
        // TeenModeManager.isTopicShow is true.
        if (linkType !in setOf(4, 1000) && TeenModeManager.isTopicShow) {
            ToastUtil.show("当前处于青少年模式下，请勿查看敏感内容")
            return
        }
        // The full route string, including any query, becomes the page route.
        openFlutterPage(FlutterPageSpec(route = route, source = "home_flutter"))
    }

    private suspend fun loadQuickSwitchRooms(
        viewModel: ShopLiveSwitchViewModel,
        callback: (Map<String, Any>) -> Unit
    ) {
        val roomList = viewModel.refreshAndGetRecentWatchedLiveRooms()
        val currentZbId = LiveRoomsSwitchUtils.getZBId().orEmpty()
        callback(
            mapOf(
                "enabled" to true,
                "selectedId" to currentZbId,
                "rooms" to roomList.map { room ->
                    mapOf(
                        "id" to room.id.orEmpty(),
                        "name" to room.name.orEmpty(),
                        "logoUrl" to room.logoImg.orEmpty()
                    )
                }
            )
        )
    }

    private suspend fun switchRoomJob(
        roomId: String,
        ownerAtRequest: Triple<String, String, Boolean>
    ): Boolean {
        return try {
            val currentRoom = LiveRoomsSwitchUtils.doSwitch(roomId)
            currentCoroutineContext().isActive &&
                currentRoom != null &&
                !activity.isFinishing &&
                !activity.isDestroyed &&
                ownerAtRequest == Triple(VzanSPUtils.getUserId(), VzanSPUtils.getUnionId(), VzanSPUtils.isAuditVersion)
        } catch (cause: CancellationException) {
            false
        } catch (cause: Exception) {
            LogUtils.info("FlutterBridge", "切换直播间失败: ${cause.javaClass.simpleName}")
            false
        }
    }

    private fun switchQuickSwitchRoomResult(
        function: (Boolean) -> Unit,
        switchJob: Job,
        switched: Boolean,
        ownerAtRequest: Triple<String, String, Boolean>,
        cause: Throwable?
    ) {
        try {
            function(
                cause == null &&
                    !switchJob.isCancelled &&
                    switched &&
                    !activity.isFinishing &&
                    !activity.isDestroyed &&
                    ownerAtRequest == Triple(VzanSPUtils.getUserId(), VzanSPUtils.getUnionId(), VzanSPUtils.isAuditVersion)
            )
        } catch (callbackCause: Throwable) {
            LogUtils.info(
                "FlutterBridge",
                "切房结果回调失败: ${callbackCause.javaClass.simpleName}"
            )
        }
    }

    private fun openWechatAuthorization() {
        if (openingWechatAuthorization) return
        openingWechatAuthorization = true
        // The dialog text is built inside the coroutine. The flag is cleared in finally, so a
        // dismissed or failed dialog still allows a later request.
        activity.lifecycleScope.launch {
            try {
                val tip = activity.getString(R.string.h5_wechat_authorization_tip_content)
                val highlight = activity.getString(R.string.h5_wechat_authorization_tip_content_highlight)
                val tipSpan = SpannableStringBuilder(tip)
                // The highlight is colored only when it is non-empty and found in the tip. An
                // empty highlight would otherwise match at index 0 and set a zero-length span.
                val start = tip.indexOf(highlight)
                if (highlight.isNotEmpty() && start >= 0) {
                    tipSpan.setSpan(
                        ForegroundColorSpan(
                            activity.getColor(R.color.login_phone_wechat_authorization_tip_content_highlight_text_color)
                        ),
                        start, start + highlight.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                // showDialog suspends until the dialog finishes. Only a true result notifies
                // FlutterBridgeRegistry that authorization is done.
                if (WeChatAuthorizationDialog.showDialog(tipSpan)) {
                    FlutterBridgeRegistry.notifyWechatAuthorizationCompleted()
                }
            } finally {
                openingWechatAuthorization = false
            }
        }
    }

    /**
     * A Boolean is used as is, and a number is true when its int value is non-zero, so 2 is true.
     * Other values count only as exactly "true" or "false". The string "1" or "TRUE" therefore
     * gives false.
     */
    private fun FlutterNativePageRequest.booleanParam(key: String): Boolean = when (val value = params[key]) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        null -> false
        else -> value.toString().toBooleanStrictOrNull() ?: false
    }

    /**
     * The user's encrypted id is always appended as uid, using "&" when the url already has a
     * query. For example, "/a?x=1" becomes "/a?x=1&uid=" plus the id. independent chooses the
     * agent encrypted id instead of the user's as the activity's second argument.
     */
    internal fun launchAgentPage(url: String, independent: Boolean) {
        val encryId = VzanSPUtils.getEncryId()
        val agentEncryId = if (independent) VzanSPUtils.getAgentEncryId().orEmpty() else encryId
        val separator = if ("?" in url) "&" else "?"
        IntentUtils.startAgentActivity(activity, "$url${separator}uid=$encryId", agentEncryId)
    }

    /**
     * Any value is turned into its trimmed string form, and null becomes "". For example, 12
     * becomes "12" and 12.0 becomes "12.0".
     */
    private fun FlutterNativePageRequest.stringParam(key: String): String =
        params[key]?.toString()?.trim().orEmpty()
}
