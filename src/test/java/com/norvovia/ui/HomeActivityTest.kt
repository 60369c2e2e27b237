/*
 * Robolectric tests of HomeActivity against a loopback server whose dispatcher answers each
 * endpoint by path. Fields that a test sets before starting steer the answers. startHome logs in,
 * seeds room 123, builds the activity and waits for the Compose menu, then draws the window once
 * so the menu pages mount. Helpers walk the Compose semantics tree to read and tap menu labels.
 * shownMenuPage finds the single visible fragment tagged "Menu…". tearDown destroys the activity,
 * drains the main looper and resets the shared room and gray-test flows so later tests start
 * clean.
 */
package com.norvovia.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.R
import com.norvovia.flutter.bridge.FlutterBridgeRegistry
import com.norvovia.flutter.navigation.FlutterPersonalFragment
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.embedding.engine.dart.DartExecutor
import com.norvovia.idleUntil
import com.norvovia.latestToastText
import com.norvovia.ui.fragment.MallMainFragment
import com.norvovia.ui.web.H5TopicLiveActivity
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.BusRegistry
import com.norvovia.loopbackServer
import com.norvovia.resetComposeDispatcher
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.forgetLastLinkClick
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.ShopSwitchBean
import com.vellevik.lib_base.utils.VzanSPUtils
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import vzan.live.chuan_shan_jia.utils.PangolinOpenGrayUtils
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    /**
     * These fields are read when each request arrives, so a test must set them before starting the
     * home.
     */
    private var nativeHome = 0
    private var shopLink = ""
    private var nativeMine = 0
    private var mallRefusals = 0
    private var shortPlays = false

    // The room the server answers for every switch: room 123 without a decorated menu.
    private val server = loopbackServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                when {
                    // The post-decrement counts refusals: with mallRefusals = 1 the first request
                    // sees 1 > 0 and is refused, and the next sees 0 and gets the room. Every mall
                    // request decrements, so the count keeps falling below zero, which still
                    // compares false.
                    request.path!!.startsWith("/VNLive/IsAppMallOpen") && mallRefusals-- > 0 -> """{"isok":false}"""
                    request.path!!.startsWith("/VNLive/IsAppMallOpen") -> """{"isok":true,"dataObj":{"Id":"123","Name":"Room 123"}}"""
                    request.path!!.startsWith("/VNLive/GetDomain") -> """{"isok":true,"dataObj":"https://room.example"}"""
                    // Numbers are put in as they are and shopLink as a quoted string;
                    // openDecoration false keeps the app's own menus.
                    request.path!!.contains("get_bottomnaviga_setting") -> """{"isok":true,"data":{"openDecoration":false,"isNative":$nativeHome,"personalCenterIsNative":$nativeMine,"shopLink":"$shopLink"}}"""
                    request.path!!.startsWith("/VNLive/GetTopicInfoByLiveUrl") -> """{"isok":true,"dataObj":{"liveUrl":"https://room.example/topic/5","zbId":"123"}}"""
                    // tempJson is a JSON string holding an array with one category component named
                    // "Categories", which the native-home test looks for.
                    request.path!!.contains("get_inusetemplate") ->
                        """{"isok":true,"data":{"id":"t1","title":"首页","tempJson":"[{\"id\":\"c5\",\"type\":\"5\",\"name\":\"Categories\"}]"}}"""
                    // Only when shortPlays is set does this switch list anything; otherwise it
                    // falls to the bare answer.
                    request.path!!.startsWith("/shortplay/isGray") && shortPlays -> """{"isok":true,"data":["drama"]}"""
                    else -> """{"isok":true}"""
                }
            ).apply {
                // The short plays' switch is answered after the room's switch.
                if (shortPlays && request.path!!.startsWith("/shortplay/isGray")) setHeadersDelay(1, TimeUnit.SECONDS)
            }
        }
    }

    /**
     * Stays null for tests that fail before building, which is why tearDown uses safe calls.
     */
    private var controller: ActivityController<HomeActivity>? = null

    @Before
    fun freeCompose() = resetComposeDispatcher()

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        // The pages' cache writes, cancelled with them, end on this test's main looper: the
        // process-wide DataStore would wait for them in later tests.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // Both flows are shared across the process, so they are reset here rather than per
        // activity.
        LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = null
        PangolinOpenGrayUtils.grayFlow.value = false
        server.shutdown()
    }

    /**
     * Depth-first search for the first Compose view under view. Returns that view's unmerged root
     * semantics node, or null when there is none.
     */
    private fun rootNode(view: View): SemanticsNode? = when (view) {
        is ViewRootForTest -> view.semanticsOwner.unmergedRootSemanticsNode
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { rootNode(view.getChildAt(it)) }
        else -> null
    }

    private fun texts(node: SemanticsNode?): List<String> = node?.let {
        // Collects Text values in pre-order, a node's own texts before its children's. Unmerged
        // nodes keep each label at the node that draws it.
        it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } + it.children.flatMap(::texts)
    }.orEmpty()

    private fun texts(view: View): List<String> = texts(rootNode(view))

    /** Taps the clickable node whose content reads [label]. */
    private fun tap(view: View, label: String) {
        // Children are searched before the node itself, so the deepest clickable node whose
        // subtree reads label is chosen.
        fun find(node: SemanticsNode): SemanticsNode? =
            node.children.firstNotNullOfOrNull(::find)
                ?: node.takeIf { it.config.getOrNull(SemanticsActions.OnClick) != null && label in texts(it) }
        // Throws if no Compose view or no matching clickable node exists, which fails the test at
        // the tap.
        find(rootNode(view)!!)!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * A logged-in user's home in room 123 (no decorated menu, so the app's own menus), its menu
     * drawn once, since Robolectric draws no frames and the menu's pages mount after the first draw.
     */
    private fun startHome(intent: Intent? = null): HomeActivity {
        logIn()
        // Seeded before the activity is built so it starts in room 123 with its domain host
        // already known.
        LiveRoomsSwitchUtils._mLiveRoomInfoFlow.value = MainLiveRoomInfo("k", ShopSwitchBean(id = "123"), mDomainHost = "https://room.example")
        controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        val activity = controller!!.get()
        // The menu's texts appear only after the room's menus load.
        idleUntil { texts(activity.homeBindingOf().composeViewMenu).isNotEmpty() }
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps the bitmap size positive, since a 0 width or height would make
        // createBitmap throw before layout.
        root.draw(Canvas(Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
        idleUntil { shownMenuPage(activity) != null }
        return activity
    }

    private fun logIn() {
        VzanSPUtils.setProtocolShown()
        // Protocol consent plus a saved login with a bearer token is what the home treats as a
        // logged-in user.
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", unionid = "u7", authorization = "Bearer t"))
    }

    @Test
    fun theRoomsMenusShowAndATapMountsTheMenusPage() {
        val activity = startHome()

        // Without a decorated menu the app shows its three default menus in this order.
        assertEquals(listOf("首页", "商城", "我的"), texts(activity.homeBindingOf().composeViewMenu))
        idleUntil { shownMenuPage(activity) == "MenuShopMainFragmentHome" }

        tap(activity.homeBindingOf().composeViewMenu, "我的")
        idleUntil { shownMenuPage(activity) == "MenuWeFragmentMine" }
    }

    @Test
    fun aRoomWithANativeHomeShowsTheNativeHomePage() {
        // Outside audit mode the room's navigation settings are loaded, and they name its home
        // native.
        VzanSPUtils.setAuditVersion(false)
        // With isNative 1 in the navigation settings, the home menu mounts the native home page.
        nativeHome = 1
        val activity = startHome()

        idleUntil { shownMenuPage(activity) == "MenuNativeHomeFragmentNativeHome" }
        // The template's category entry is drawn over the page once its content is ready.
        val home = activity.supportFragmentManager.findFragmentByTag("MenuNativeHomeFragmentNativeHome")!!
        // The category text comes from the template answer at 601.
        idleUntil { "Categories" in texts(home.requireView()) }
    }

    @Test
    fun aFailedFirstRoomLoadShowsTheMenusErrorAndItsRetryLoadsTheRoom() {
        // The first room request is refused and the retry gets room 123.
        mallRefusals = 1
        logIn()
        // Built without startHome, so no room is seeded and the room must load from the server.
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val menu = controller!!.get().homeBindingOf().composeViewMenu

        idleUntil { texts(menu) == listOf("菜单加载失败") }
        // The error's retry asks for the room again after 15 s.
        idleUntil(20_000) { texts(menu) == listOf("首页", "商城", "我的") }
    }

    @Test
    fun theServersShortPlaySwitchAddsTheShortPlayMenu() {
        VzanSPUtils.setAuditVersion(false)
        // The switch answers with a one-second delay, after the room's menus are already shown.
        shortPlays = true
        val activity = startHome()

        // The short-play menu is inserted before the mine menu.
        idleUntil { texts(activity.homeBindingOf().composeViewMenu) == listOf("首页", "商城", "短剧", "我的") }
    }

    @Test
    fun aRoomWithANativeMineShowsTheFlutterPersonalPageWithItsRoom() {
        val (_, dart) = startHomeOnFlutterMine()
        var bootstrap: Map<*, *>? = null
        // bootstrap stays null unless the handler answers with success, which then fails the
        // asserts below.
        dart.deliverFromDart(
            FlutterBridgeRegistry.CHANNEL_NAME, MethodCall("getBootstrapContext", null)
        ) { reply ->
            (reply as MethodChannel.Reply).deliver(object : MethodChannel.Result {
                override fun success(result: Any?) { bootstrap = result as Map<*, *> }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
        }
        assertEquals("/personal", bootstrap?.get("route"))
        // The page's bootstrap carries the current room as shopSwitch with id 123.
        assertEquals("123", (bootstrap?.get("shopSwitch") as? Map<*, *>)?.get("id"))
    }

    @Test
    fun theMallMenuLoadsTheRoomsShopLinkOnceItsPageShows() {
        VzanSPUtils.setAuditVersion(false)
        // A shop link in the navigation settings is what the mall page loads.
        shopLink = "https://room.example/shop"
        val activity = startHome()

        tap(activity.homeBindingOf().composeViewMenu, "商城")
        idleUntil { shownMenuPage(activity) == "MenuMallMainFragmentMall" }
        val mall = activity.supportFragmentManager.findFragmentByTag("MenuMallMainFragmentMall") as MallMainFragment
        // startsWith, since the loaded url may carry more than the bare link.
        idleUntil { mall.binding.tvUrl.text.startsWith("https://room.example/shop") }
        // With a link loaded, the no-shop layout is hidden.
        assertEquals(View.GONE, mall.binding.layoutNoShop.visibility)
    }

    @Test
    fun aChangeTabEventSelectsTheMenuOfItsRoute() {
        val activity = startHome()

        // The route "MallMain" selects the mall menu, mounting its page.
        BusRegistry.post(MessageEvent(MessageEvent.POST_MSG_CHANGE_TAB, "MallMain"))
        idleUntil { shownMenuPage(activity) == "MenuMallMainFragmentMall" }
    }

    @Test
    fun aFlutterPagesFullscreenVideoHidesTheMenuAndBackLeavesTheVideo() {
        val (activity, dart) = startHomeOnFlutterMine()
        // assertTrue fails if nothing handles the bridge channel.
        fun fullscreen(on: Boolean) = assertTrue(
            dart.deliverFromDart(FlutterBridgeRegistry.CHANNEL_NAME, MethodCall("setHomeVideoFullscreen", mapOf("fullscreen" to on))) {},
        )

        fullscreen(true)
        // Fullscreen video hides the bottom menu.
        assertEquals(View.GONE, activity.homeBindingOf().composeViewMenu.visibility)
        // Moves the clock past the first press's window, so an ordinary back press here would show
        // the exit toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        activity.onBackPressedDispatcher.onBackPressed()
        // A back press during fullscreen video does not show the exit toast; it goes to the video
        // instead.
        assertTrue(latestToastText() != activity.getString(R.string.again_press_exit_app))

        fullscreen(false)
        // Leaving fullscreen shows the menu again.
        assertEquals(View.VISIBLE, activity.homeBindingOf().composeViewMenu.visibility)
    }

    @Test
    fun backTwiceWithinThreeSecondsLeavesTheApp() {
        val activity = startHome()

        // Presses count from the last one, the first from the clock's start; the test's clock
        // starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        activity.onBackPressedDispatcher.onBackPressed()
        // The first press only shows the toast and keeps the activity open.
        assertEquals(activity.getString(R.string.again_press_exit_app), latestToastText())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        // A second press within three seconds finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aLinkToATopicPageOpensItInTheLinksRoom() {
        // h5Type 003 with a percent-encoded h5Path that decodes to the topic url expected below.
        val link = Uri.parse("xiaodandian://open?h5Type=003&h5Path=https%3A%2F%2Froom.example%2Ftopic%2F9%3FzbId%3D123")
        // Topic pages open at most once in 2 s of uptime; the test's clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val activity = startHome(Intent(Intent.ACTION_VIEW, link))

        // The deep link is handled only after DEEP_LINK_DELAY_MS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HomeActivity.DEEP_LINK_DELAY_MS))
        // peek leaves the started activity in place for the next assert to take.
        idleUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == H5TopicLiveActivity::class.java.name }
        assertEquals("https://room.example/topic/9?zbId=123", shadowOf(activity).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun aTopicKeptFromBeforeLoginOpensOnceTheHomeIsUp() {
        // The saved text is resolved through GetTopicInfoByLiveUrl, whose answer gives the topic
        // url.
        VzanSPUtils.setTopicLoginPath("5 复制文案到app打开观看")
        forgetLastLinkClick()
        val activity = startHome()

        idleUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == H5TopicLiveActivity::class.java.name }
        assertEquals("https://room.example/topic/5", shadowOf(activity).nextStartedActivity.getStringExtra("url"))
        // The kept path is cleared once opened, so it opens only once.
        assertEquals("", VzanSPUtils.getTopicLoginPath())
    }

    @Test
    fun theShortPlaysUnlockEventOpensTheRoomsUnlockRewardPage() {
        val activity = startHome()
        // Drains every activity started during startup, so the next one taken is the unlock page.
        while (shadowOf(activity).nextStartedActivity != null) Unit

        // What the short-play tab's unlock button posts.
        BusRegistry.post(MessageEvent(MessageEvent.POST_MSG_OPEN_H5, ""))
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(H5TopicLiveActivity::class.java.name, page.component?.className)
        // The url is built from the room's domain host, the unlock page path, zbid 123 and a v
        // parameter.
        assertTrue(page.getStringExtra(H5TopicLiveActivity.EXTRA_URL)!!.startsWith("https://room.example/live/m/mine/unlockReward?zbid=123&v="))
    }

    /**
     * Starts the home of a room whose personal page is native, so the mine menu is a Flutter page
     * hosted here, and opens it: the activity and the Dart side of the page's engine.
     */
    private fun startHomeOnFlutterMine(): Pair<HomeActivity, DartExecutor> {
        VzanSPUtils.setAuditVersion(false)
        nativeMine = 1
        val activity = startHome()
        // Waits until the room's settings mark the mine page native before tapping it.
        idleUntil { LiveRoomsSwitchUtils.isNativeMine() }
        tap(activity.homeBindingOf().composeViewMenu, "我的")
        idleUntil { shownMenuPage(activity) == "MenuFlutterPersonalFragmentMine" }
        val page = activity.supportFragmentManager.findFragmentByTag("MenuFlutterPersonalFragmentMine") as FlutterPersonalFragment
        // The page's engine is in the process-wide cache under the fragment's id.
        return activity to FlutterEngineCache.getInstance().get(page.cachedEngineId)!!.dartExecutor
    }

    private fun shownMenuPage(activity: HomeActivity) =
        activity.supportFragmentManager.fragments.singleOrNull { it.tag?.startsWith("Menu") == true && !it.isHidden }?.tag
}
