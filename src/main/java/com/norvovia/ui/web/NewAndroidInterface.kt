/*
 * Receives page calls from both WebView kernels. It parses and validates arguments on the calling
 * thread, then hands the work to runOnPage, which re-checks that the host is attached and its
 * activity not finishing. Most methods forward to same-named top-level functions in this package.
 * Host-specific work such as the top bar, the subscribe switch and script evaluation branches on
 * whether the host is BaseWebViewFragment or BaseTbsWebViewFragment. dispatchWxRequest is a
 * suspend helper used by payment code to hand requests to WeChat and log each outcome.
 */
package com.norvovia.ui.web

import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.reflect.TypeToken
import com.just.agentweb.AgentWeb
import com.norvovia.logging.AppPaymentLog
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.GsonUtils
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.lang.ref.WeakReference

/**
 * 注入页面的 JS 桥，页面中名为 window.android（系统内核与 X5 内核共用）。
 * JS 调用在 WebView 的后台线程到达，统一切回宿主页面的主线程执行；宿主已销毁时忽略。
 */
class NewAndroidInterface(fragment: Fragment) {

    companion object {
        const val TAG = "NewAndroidInterface"

        /** 页面为下一次全屏视频指定的方向（"portrait" / "landscape"），进入全屏时取出并清除 */
        @Volatile
        var pendingOrientation: String? = null
    }

    private val fragmentRef = WeakReference(fragment)

    /**
     * The host and its activity are checked when the coroutine runs, not when it is posted. A page
     * closed in between therefore skips the block.
     */
    private fun runOnPage(block: suspend CoroutineScope.(Fragment, FragmentActivity) -> Unit) {
        val fragment = fragmentRef.get() ?: return
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            val activity = fragment.activity ?: return@launch
            if (!fragment.isAdded || activity.isFinishing) return@launch
            block(fragment, activity)
        }
    }

    fun logMessage(message: String) {
        webLog(fragmentRef.get(), "$TAG $message", { logDebug(it) }, { logDebug(it) })
    }

    /**
     * This returns null for X5 hosts, because only the system-kernel base fragment is matched.
     */
    fun getAgentWeb(): AgentWeb? = (fragmentRef.get() as? BaseWebViewFragment<*, *>)?.agentWeb

    fun getWebView(): android.webkit.WebView? = (fragmentRef.get() as? BaseWebViewFragment<*, *>)?.webView

    /** 在宿主当前的 WebView（任一内核）执行脚本 */
    fun evaluateJavascript(script: String) {
        // Hosts of any other type ignore the script.
        when (val fragment = fragmentRef.get()) {
            is BaseWebViewFragment<*, *> -> fragment.webView?.evaluateJavascript(script, null)
            is BaseTbsWebViewFragment<*, *> -> fragment.webView?.evaluateJavascript(script, null)
        }
    }

    /**
     * 向微信发送请求；未安装微信或微信版本低于 [minSupportApi] 时提示并记录失败。
     * @return 请求是否已交给微信
     */
    suspend fun dispatchWxRequest(
        req: BaseReq,
        action: String,
        minSupportApi: Int,
        payment: AppPaymentLog.PaymentStepLog
    ): Boolean {
        // checkSignature is passed as true to the WeChat SDK factory.
        val api = WXAPIFactory.createWXAPI(AppContextHolder2.getContext(), "YOUR_WECHAT_APP_ID", true)
        if (!api.isWXAppInstalled) {
            payment.logStage("launch", "failed", "wechat_not_installed")
            // This calls this class's own bridge method, which posts the not-installed notice
            // through runOnPage.
            weChatNotDetected()
            return false
        }
        // An installed WeChat whose supported API level is below minSupportApi is rejected before
        // any request is sent.
        if (api.wxAppSupportAPI < minSupportApi) {
            payment.logStage("launch", "failed", "wechat_version_unsupported")
            ToastUtil.showToast("微信版本过低，无法$action")
            return false
        }
        val sent = api.sendReq(req)
        // The SDK's return value is logged and returned as it is.
        payment.logLaunch(sent)
        return sent
    }

    @JavascriptInterface
    fun nativeBack() {
        runOnPage { _, activity -> activity.onBackPressedDispatcher.onBackPressed() }
    }

    /** 页面声明下一次全屏视频的方向 */
    @JavascriptInterface
    fun setFullScreenOrientation(orientation: String?) {
        // Stored as given, including null, and not validated. It is not posted to the page, since
        // it only sets a field.
        pendingOrientation = orientation
    }

    /** "0" 隐藏页面顶部栏，其他值显示 */
    @JavascriptInterface
    fun setTopBarVisible(isShow: String?) {
        // The value is passed through, and each host decides what counts as hidden.
        runOnPage { fragment, _ ->
            when (fragment) {
                is BaseWebViewFragment<*, *> -> fragment.onUrlReady(isShow)
                is BaseTbsWebViewFragment<*, *> -> fragment.setTopBarVisibleFor(isShow)
            }
        }
    }

    @JavascriptInterface
    fun setOpenSubscribeMsg(isOpen: String?) {
        // On X5 hosts "1" emits true into the switch flow and every other value, null included,
        // emits false.
        runOnPage { fragment, _ ->
            when (fragment) {
                is BaseWebViewFragment<*, *> -> setOpenSubscribeMsg(fragment, isOpen)
                is BaseTbsWebViewFragment<*, *> -> fragment.webViewModel.switchFlow.emit(isOpen == "1")
            }
        }
    }

    @JavascriptInterface
    fun jumpToAliPayByMiniProgram() {
        // Qualified for the same reason as other same-named calls: unqualified, it would resolve
        // to this member and post again endlessly.
        runOnPage { _, _ -> com.norvovia.ui.web.jumpToAliPayByMiniProgram() }
    }

    @JavascriptInterface
    fun jumpToAliPayByMiniProgramExt() {
        runOnPage { _, _ -> com.norvovia.ui.web.jumpToAliPayByMiniProgramExt() }
    }

    @JavascriptInterface
    fun shareBase64Image2WeChat(base64: String?) {
        // substringAfter returns the whole string when the marker is absent, so both a data URL
        // and bare Base64 are accepted.
        val data = base64?.substringAfter("base64,") ?: return
        // Decoding happens on the bridge thread. Invalid Base64 throws and is caught, and bytes
        // that are not an image make decodeByteArray return null. Either way the call ends without
        // feedback to the page.
        val bitmap = runCatching {
            val bytes = Base64.decode(data, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull() ?: return
        runOnPage { _, _ -> shareBase64Image2WeChat(bitmap) }
    }

    @JavascriptInterface
    fun shareImage2WeChat(json: String?) {
        // Malformed JSON, or JSON of the wrong shape, is dropped silently.
        val bean = parse(json, H5ShareImage2WeChatType()) ?: return
        runOnPage { _, _ -> shareImage2WeChat(bean) }
    }

    @JavascriptInterface
    fun shareUrl2WeChat(json: String?) {
        val bean = parse(json, H5ShareUrl2WeChatType()) ?: return
        runOnPage { _, _ -> shareUrl2WeChat(bean) }
    }

    @JavascriptInterface
    fun weChatNotDetected() {
        runOnPage { _, _ -> com.norvovia.ui.web.weChatNotDetected() }
    }

    @JavascriptInterface
    fun openUrlPageVideo(topicUrl: String?) {
        // A null topic URL is ignored. After this check the argument is non-null, so the
        // qualification below is what avoids calling this member again.
        topicUrl ?: return
        runOnPage { _, _ -> com.norvovia.ui.web.openUrlPageVideo(topicUrl) }
    }

    @JavascriptInterface
    fun startCostomLivePage(topicUrl: String?) {
        topicUrl ?: return
        // These start calls take no scope and so are not tied to the page's coroutine.
        runOnPage { _, _ -> StartCostomLivePageCoroutine(topicUrl).start() }
    }

    @JavascriptInterface
    fun startTopicLivePage(topicUrl: String?) {
        topicUrl ?: return
        runOnPage { _, _ -> StartTopicLivePageCoroutine(topicUrl).start() }
    }

    @JavascriptInterface
    fun openUrlPageLive(topicUrl: String?) {
        // Null URLs are passed on here as well, unlike the topic calls above.
        runOnPage { _, activity -> openUrlPageLive(topicUrl, activity) }
    }

    @JavascriptInterface
    fun go2watchShortPlay() {
        runOnPage { _, activity -> go2watchShortPlay(activity) }
    }

    @JavascriptInterface
    fun jumpToAgentAction(url: String?) {
        runOnPage { _, activity -> jumpToAgentAction(url, activity) }
    }

    @JavascriptInterface
    fun jumpToAgentApplyAction(url: String?) {
        runOnPage { _, activity -> jumpToAgentApplyAction(url, activity) }
    }

    /**
     * @param permissions JSON 数组形式的权限名
     * @param callbackName 页面结果回调（可为点分路径），空串表示不回调
     */
    @JavascriptInterface
    fun requestPermissions(permissions: String?, promptMessage: String?, callbackName: String?) {
        // A null argument becomes "[]". A parse failure also yields an empty list, and an empty
        // list returns without calling back.
        val list = runCatching {
            val array = JSONArray(permissions ?: "[]")
            List(array.length()) { array.getString(it) }
        }.getOrDefault(emptyList())
        if (list.isEmpty()) return
        // Null prompt or callback name become "", which the parameter docs treat as "no callback".
        runOnPage { _, activity ->
            requestPermissions(list, this@NewAndroidInterface, activity, promptMessage.orEmpty(), callbackName.orEmpty())
        }
    }

    @JavascriptInterface
    fun jumpToMiniProgramPay(params: String?) {
        runOnPage { _, _ ->
            val payment = AppPaymentLog.beginAttempt("jumpToMiniProgramPay", "wechat", "mini_program")
            runCatching { jumpToMiniProgramPay(payment, params, this@NewAndroidInterface) }
                .onFailure { LogUtils.e(TAG, "jumpToMiniProgramPay failed: ${it.javaClass.simpleName}") }
        }
    }

    @JavascriptInterface
    fun go2CustomerService(json: String?) {
        runOnPage { _, _ -> Start2CustomerServiceCoroutine(json.orEmpty()).start() }
    }

    @JavascriptInterface
    fun switchZbid(zbId: String?) {
        if (zbId.isNullOrBlank()) return
        // zbId is smart-cast to non-null by isNullOrBlank. This coroutine, unlike the others, is
        // started in the page's lifecycle scope passed as this.
        runOnPage { _, _ -> SwitchZbidCoroutine(zbId).start(this) }
    }

    private fun <T> parse(json: String?, type: TypeToken<T>): T? =
        runCatching { GsonUtils.getGson().fromJson<T>(json, type.type) }.getOrNull()
}
