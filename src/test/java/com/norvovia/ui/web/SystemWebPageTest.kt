/*
 * Opens PrivacyPolicyActivity with a topicUrl extra and exercises the PrivacyPolicyFragment it
 * hosts through Robolectric's WebView shadow. Most tests act from outside the page: they take a
 * JavaScript interface, the WebViewClient or the WebChromeClient from the shadow and call it
 * directly. They then drain the main looper and read lastLoadedUrl, lastEvaluatedJavascript,
 * started intents or toasts. DomainGuardHolder is reached through a shared INSTANCE, so clearRules
 * resets it after each test. The picked field carries file-chooser answers from the page's
 * callback back to the test.
 */
package com.norvovia.ui.web

import com.norvovia.forgetOpenActivities
import com.norvovia.idleUntil
import com.norvovia.forgetFileProviderRoots
import android.hardware.Camera
import com.vellevik.lib_base.base.NormalActivity
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCamera
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import com.norvovia.R
import com.norvovia.base.WechatResponseEvent
import com.norvovia.latestToastText
import com.norvovia.ui.fragment.PrivacyPolicyFragment
import com.norvovia.ui.web.utils.DomainGuardHolder
import com.tencent.mm.opensdk.modelpay.PayResp
import com.norvovia.ui.fragment.VideoPlayFragment
import com.vellevik.lib_base.base.NormalOrientationActivity
import com.vellevik.lib_base.bean.AppBasicSettingBean
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.VzanSPUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * A page opened in the system WebView (the privacy-policy page hosts one): its load, login cookies,
 * JS bridges, the answers it gets from WeChat and from its own bridge calls, and DNS recovery.
 */
@RunWith(RobolectricTestRunner::class)
class SystemWebPageTest {

    @After
    fun clearRules() {
        // Without this reset, the fallback domain set in the DNS test could redirect loads in
        // tests that run later.
        DomainGuardHolder.INSTANCE.update(null)
        forgetOpenActivities()
    }

    private fun open(url: String): PrivacyPolicyFragment {
        val intent = Intent(RuntimeEnvironment.getApplication(), PrivacyPolicyActivity::class.java)
            .putExtra("topicUrl", url)
            .putExtra("isShowUrl", false)
        // setup() runs the activity through resume, and the idle after it lets the fragment's
        // posted work run, so the page has loaded before the caller looks.
        val activity = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The cast fails if frame_container holds any fragment other than PrivacyPolicyFragment.
        return activity.supportFragmentManager.findFragmentById(R.id.frame_container) as PrivacyPolicyFragment
    }

    @Test
    fun thePageLoadsWithTheLoginCookiesAndThePageBridges() {
        // The stored token and id are expected back as the app_token and app_zbid cookies on the
        // loaded URL.
        VzanSPUtils.setH5Token("token-7")
        VzanSPUtils.setH5ZbId("42")
        val fragment = open("https://shop.test/agreement")
        val webView = fragment.webView!!

        assertEquals("https://shop.test/agreement", shadowOf(webView).lastLoadedUrl)
        val cookies = CookieManager.getInstance().getCookie("https://shop.test/agreement")
        assertTrue(cookies, cookies.contains("app_token=token-7"))
        assertTrue(cookies, cookies.contains("app_zbid=42"))
        assertTrue(shadowOf(webView).getJavascriptInterface("android") is NewAndroidInterface)
        assertTrue(shadowOf(webView).getJavascriptInterface("LKLWebObject") is LakalaAndroidInterface)
        assertTrue(shadowOf(webView).getJavascriptInterface("sdkManager") is RewardVideoBridge)
        assertTrue(shadowOf(webView).getJavascriptInterface("downloadManager") is DownloadManagerInterface)
    }

    @Test
    fun aWeChatPaymentResultIsHandedToThePage() {
        val webView = open("https://shop.test/pay").webView!!

        // A PayResp with errCode -2 (the user cancelled) reaches the page only through the default
        // EventBus. The expected script calls __VzanAppChannelMessage with a miniAppBackToApp
        // event, a payStatus key and the code -2.
        EventBus.getDefault().post(WechatResponseEvent.from(PayResp().apply { errCode = -2 }))

        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("__VzanAppChannelMessage("))
        assertTrue(script, script.contains("miniAppBackToApp") && script.contains("payStatus") && script.contains("-2"))
    }

    @Test
    fun aPermissionThePageAsksForIsAnsweredToItsCallback() {
        // CAMERA is granted up front, so the answer to the bridge call should be true without any
        // system prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val webView = open("https://shop.test/scan").webView!!
        val bridge = shadowOf(webView).getJavascriptInterface("android") as NewAndroidInterface

        // Permissions arrive as a JSON array string, followed by a reason shown to the user ("for
        // scanning") and the name of the JS callback. The answer comes back as
        // "page.onCamera",true.
        bridge.requestPermissions("[\"${Manifest.permission.CAMERA}\"]", "用于扫码", "page.onCamera")
        shadowOf(Looper.getMainLooper()).idle()

        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.contains("\"page.onCamera\",true"))
    }

    @Test
    fun anUnresolvableHostIsRetriedTwiceThenLoadedFromTheFallbackDomain() {
        // A configured fallbackDomain is what lets repeated host-lookup failures switch hosts.
        DomainGuardHolder.INSTANCE.update(AppBasicSettingBean(fallbackDomain = "backup.test"))
        val fragment = open("https://main.test/agreement")
        val webView = fragment.webView!!
        val client = shadowOf(webView).webViewClient
        // Each call reports a main-frame ERROR_HOST_LOOKUP for the given URL to the page's own
        // client.
        fun failMainFrame(url: String) = client.onReceivedError(webView, mainFrame(url), hostLookupError())

        // Trace: the first and second failures reload main.test/agreement unchanged. The third
        // swaps only the host, giving backup.test/agreement.
        failMainFrame("https://main.test/agreement")
        assertEquals("https://main.test/agreement", shadowOf(webView).lastLoadedUrl)
        failMainFrame("https://main.test/agreement")
        assertEquals("https://main.test/agreement", shadowOf(webView).lastLoadedUrl)
        failMainFrame("https://main.test/agreement")
        assertEquals("https://backup.test/agreement", shadowOf(webView).lastLoadedUrl)
        // A failure on the fallback host loads nothing further and shows the error page instead.
        failMainFrame("https://backup.test/agreement")
        // The expected text means "unable to resolve domain name".
        assertTrue(fragment.errorPageBinding.errorMessage.text.contains("无法解析域名"))
    }

    @Test
    fun aFileThePageDownloadsIsSavedAndOfferedToOpenOrShare() {
        // MockWebServer serves the file locally and records the request, so the download is
        // checked end to end without outside network.
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("monthly report"))
        server.start()
        try {
            val fragment = open("https://shop.test/files")
            val bridge = shadowOf(fragment.webView!!).getJavascriptInterface("downloadManager") as DownloadManagerInterface

            // The chooser appears only after the download finishes off the test thread. The loop
            // below sleeps, drains the looper and polls for a started activity for at most 5 s.
            bridge.downloadFile(server.url("/files/report.pdf").toString())

            val activity = shadowOf(fragment.requireActivity())
            var started: Intent? = null
            val deadline = System.currentTimeMillis() + 5_000
            while (started == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
                started = activity.nextStartedActivity
            }
            assertNotNull("no chooser was started", started)
            // The saved file is offered through a chooser that wraps an ACTION_VIEW intent, and
            // that intent's data is a content: URI.
            assertEquals(Intent.ACTION_CHOOSER, started!!.action)
            @Suppress("DEPRECATION")
            val view = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("content", view.data!!.scheme)
            // takeRequest confirms the bridge fetched exactly the path it was given.
            assertEquals("/files/report.pdf", server.takeRequest().path)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun theCameraThePageAsksForIsGrantedOnceTheUserAllowsIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val webView = open("https://shop.test/live").webView!!
        var granted: List<String>? = null
        // This is a hand-built request for video capture. grant records what was granted and deny
        // records an empty list, so null means no answer at all.
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://shop.test/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() { granted = emptyList() }
        }

        // Even with CAMERA granted to the app, the page asks the user in a dialog ("wants to use
        // your camera"). Clicking its positive button is what grants the resource.
        shadowOf(webView).webChromeClient.onPermissionRequest(request)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().contains("想要使用您的相机"))
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The granted list equals the one requested resource, so nothing else was granted.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
    }

    @Test
    fun aPictureThePagePicksIsHandedBackToIt() {
        // With accept image/png the page starts ACTION_GET_CONTENT for that type. The URI returned
        // through receiveResult is handed to the callback unchanged.
        val activity = showFileChooser("image/png")
        val chooser = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        assertEquals("image/png", chooser.type)
        activity.receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))

        assertEquals(listOf(Uri.parse("content://media/1")), picked)
    }

    @Test
    fun aPhotoThePageAsksTheCameraForIsHandedBackToIt() {
        // Both permissions and one fake camera are in place so the capture screen can open and
        // take a shot under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        forgetFileProviderRoots()

        // For this accept type the page starts a capture screen instead of a picker. Its intent is
        // replayed into a NormalActivity, where capture and confirm are pressed.
        val page = showFileChooser("video/v1_capture_10")
        val request = page.nextStartedActivityForResult.intent
        val camera = Robolectric.buildActivity(NormalActivity::class.java, request).setup().get()
        camera.findViewById<View>(com.vellevik.lib_base.R.id.capture_btn).performClick()
        camera.findViewById<View>(com.vellevik.lib_base.R.id.confirm_btn).performClick()
        // The capture screen's result code and intent are fed back to the page as if that screen
        // had returned.
        page.receiveResult(request, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)

        // The hand-back happens asynchronously, so the test idles until the callback has set
        // picked.
        idleUntil { picked != null }
        assertEquals(listOf(shadowOf(camera).resultIntent.data), picked)
    }

    /** What the page's last file chooser handed back to it. */
    private var picked: List<Uri>? = null

    /** Opens a page whose file chooser asks for [accept]: the page's activity. */
    private fun showFileChooser(accept: String): ShadowActivity {
        // Each call opens a fresh page, so picked reflects only this chooser's answer.
        val fragment = open("https://shop.test/avatar")
        val webView = fragment.webView!!
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            // createIntent returns a plain GET_CONTENT intent; the type the page uses comes from
            // getAcceptTypes.
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // The callback stores what the page hands back; a null answer leaves picked null.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked = it?.toList() }, params)
        return shadowOf(fragment.requireActivity())
    }

    @Test
    fun aVideoGoesFullScreenInTheOrientationThePageAsksAndBack() {
        val fragment = open("https://shop.test/video")
        val webView = fragment.webView!!
        val activity = fragment.requireActivity()
        val chrome = shadowOf(webView).webChromeClient
        val player = View(activity)
        var hidden = false

        (shadowOf(webView).getJavascriptInterface("android") as NewAndroidInterface).setFullScreenOrientation("portrait")
        // The orientation is requested through the bridge before the player is shown. Showing
        // attaches the player view straight to the window's decor view.
        chrome.onShowCustomView(player) { hidden = true }
        assertTrue(player.parent === activity.window.decorView)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        // Hiding detaches the player and runs the callback given at show time. Portrait is still
        // the requested orientation afterwards.
        chrome.onHideCustomView()
        assertTrue(player.parent == null)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(hidden)
    }

    @Test
    fun aPageWhoseRendererIsGoneIsReloadedInAFreshWebView() {
        val fragment = open("https://shop.test/order")
        val old = fragment.webView!!
        // This detail reports a crash; the client returning true means it took over the lost
        // renderer.
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }

        assertTrue(shadowOf(old).webViewClient.onRenderProcessGone(old, gone))
        shadowOf(Looper.getMainLooper()).idle()

        // fragment.webView now refers to a new instance, and that instance reloads the URL the old
        // one had.
        val fresh = fragment.webView!!
        assertTrue(fresh !== old)
        assertEquals("https://shop.test/order", shadowOf(fresh).lastLoadedUrl)
    }

    @Test
    fun theRewardAdsAnswerGoesBackToThePage() {
        val webView = open("https://shop.test/task").webView!!
        val bridge = shadowOf(webView).getJavascriptInterface("sdkManager") as RewardVideoBridge

        // The ad answer is sent as a javascript: URL through loadUrl. That is why it shows up in
        // lastLoadedUrl, not in lastEvaluatedJavascript.
        bridge.cjLoadAnShowRewardVideoAd("space", "u1")

        val script = shadowOf(webView).lastLoadedUrl
        assertTrue(script, script.startsWith("javascript:loadAdResultCallback({") && script.contains("rewardVideo"))
    }

    @Test
    fun thePageOpensTheAgentCentreTopicsVideosAndAlipay() {
        // encryId is the value expected as uid on the agent link.
        VzanSPUtils.saveWZANLoginSuccess(CookieBean(id = "7", encryId = "enc7", unionid = "u7", authorization = "Bearer t"))
        // Topic pages open at most once in 2 s of uptime, counted from the last one opened, also
        // by an earlier test; the test's clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        val fragment = open("https://shop.test/center")
        val bridge = shadowOf(fragment.webView!!).getJavascriptInterface("android") as NewAndroidInterface
        val activity = shadowOf(fragment.requireActivity())
        // Runs one bridge call, drains the looper and pops the next activity the page started, or
        // null if it started none.
        fun next(call: () -> Unit): Intent {
            call()
            shadowOf(Looper.getMainLooper()).idle()
            return activity.nextStartedActivity
        }

        // The link already has a query, so uid is appended with &: ?from=h5 becomes
        // ?from=h5&uid=enc7.
        val agent = next { bridge.jumpToAgentApplyAction("https://agent.test/apply?from=h5") }
        assertEquals(AgentActivity::class.java.name, agent.component!!.className)
        assertEquals("https://agent.test/apply?from=h5&uid=enc7", agent.getStringExtra("url"))
        // A video link opens NormalOrientationActivity naming VideoPlayFragment in its
        // fragmentClass extra; it is checked below.
        val video = next { bridge.openUrlPageVideo("https://shop.test/video/3.m3u8") }
        val topic = next { bridge.openUrlPageLive("https://shop.test/topic/9") }
        assertEquals(H5TopicLiveActivity::class.java.name, topic.component!!.className)
        assertEquals("https://shop.test/topic/9", topic.getStringExtra("url"))
        assertEquals(NormalOrientationActivity::class.java.name, video.component!!.className)
        assertEquals(VideoPlayFragment::class.java.name, video.getStringExtra("fragmentClass"))

        // With no Alipay on the test device, the bridge only shows a toast ("Alipay is not
        // installed").
        bridge.jumpToAliPayByMiniProgram()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("支付宝未安装", latestToastText())
        (shadowOf(fragment.webView!!).getJavascriptInterface("LKLWebObject") as LakalaAndroidInterface).jumpAlipay()
        shadowOf(Looper.getMainLooper()).idle()
        // The Lakala bridge's Alipay call shows its own toast, about jumping to Lakala's Alipay
        // mini-program payment.
        assertEquals("跳转拉卡拉支付宝小程序支付", latestToastText())
    }

    @Test
    fun theBackThePageAsksForLeavesItsFirstPage() {
        val fragment = open("https://shop.test/first")
        val bridge = shadowOf(fragment.webView!!).getJavascriptInterface("android") as NewAndroidInterface

        // On the first page there is no page history, so nativeBack finishes the activity.
        bridge.nativeBack()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(fragment.requireActivity().isFinishing)
    }

    /**
     * Only the URL and the main-frame flag vary the scenario; the other members are fixed values.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * ERROR_HOST_LOOKUP is the error code that starts the retry-then-fallback sequence in the DNS
     * test.
     */
    private fun hostLookupError() = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
    }
}
