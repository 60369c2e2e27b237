/*
 * Lets page JavaScript request reward-video ads and sends each ad event back to the page. A JS
 * call arrives on the bridge thread and moves to the UI thread of the fragment's activity. From
 * there loadRewardAd passes it to an AdInitializer found by reflection. Each event that
 * initializer reports comes back through postAdResult and deliverAdResult as a
 * loadAdResultCallback call on whichever web view the fragment holds. The fragment is held weakly,
 * so any getter can return null once it is gone, and a missing activity or initializer drops a
 * request without error.
 */
package com.norvovia.ui.web

import android.webkit.JavascriptInterface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.just.agentweb.AgentWeb
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment
import com.norvovia.viewmodel.BaseWebViewViewModel
import ads.AdInitializer
import java.lang.ref.WeakReference
import org.json.JSONObject

class RewardVideoBridge(fragment: Fragment) {

    companion object {
        private const val LOG_TAG = "FlameSDK LingyeAndroidInterface ==>"

        /**
         * 可选：若 app 模块提供 AdInitializer 实现则通过反射创建；若无则返回 null，此时不会加载广告。
         */
        private fun createAdInitializer(): AdInitializer? =
            try {
                // Any failure yields null: a missing class, a missing no-arg constructor, or a
                // type that is not AdInitializer. From then on loadRewardAd does nothing.
                val clazz = Class.forName("com.norvovia.ads.AdInitializerImpl")
                clazz.getDeclaredConstructor().newInstance() as? AdInitializer
            } catch (_: Exception) {
                null
            }

        /**
         * 回调 JS loadAdResultCallback：分别通知 [BaseTbsWebViewFragment]（TBS）与 [BaseWebViewFragment]（[AgentWeb]）的 WebView（若存在）。
         */
        private fun deliverAdResult(result: JSONObject, bridge: RewardVideoBridge) {
            try {
                LogUtils.info(LOG_TAG, "appCallBackAd, json: $result")
                // The JSONObject's string form is placed directly into the script as a JS object
                // literal argument.
                val js = "javascript:loadAdResultCallback($result)"
                // Both web view paths are tried, and any getter that returns null is skipped.
                bridge.getWebView()?.loadUrl(js)
                bridge.getAgentWeb()?.urlLoader?.loadUrl(js)
            } catch (e: Exception) {
                LogUtils.error(LOG_TAG, "appCallBackAd, e: $e")
            }
        }

        private fun requestRewardAd(bridge: RewardVideoBridge, rewardId: String?, userId: String?) {
            bridge.loadRewardAd(rewardId, userId, "")
        }

        private fun requestRewardAdWithExtend(bridge: RewardVideoBridge, rewardId: String?, userId: String?, extend: String) {
            bridge.loadRewardAd(rewardId, userId, extend)
        }

        private fun resolveActivity(bridge: RewardVideoBridge): FragmentActivity? =
            bridge.fragmentRef.get()?.activity
    }

    private val fragmentRef = WeakReference(fragment)

    /**
     * Resolved on first access and cached, even when the result is null, so a fragment not yet
     * attached at that moment leaves activity null for the bridge's lifetime.
     */
    private val activityLazy: Lazy<FragmentActivity?> = lazy {
        resolveActivity(this)
    }
    val activity: FragmentActivity? by activityLazy

    private val adInitializerLazy: Lazy<AdInitializer?> = lazy { createAdInitializer() }
    private val adInitializer: AdInitializer? by adInitializerLazy

    fun getViewModel(): BaseWebViewViewModel? {
        val fragment = fragmentRef.get() ?: return null
        // ViewModelProvider scoped to the fragment returns that fragment's existing instance for
        // this class, or creates one.
        return ViewModelProvider(fragment).get(BaseWebViewViewModel::class.java)
    }

    fun getFragment(): Fragment? = fragmentRef.get()

    /** 当前主视图 AgentWeb（标准 WebView 路径）。 */
    fun getAgentWeb(): AgentWeb? = (fragmentRef.get() as? BaseWebViewFragment<*, *>)?.agentWeb

    /** 当前 TBS WebView（仅 TBS 路径）。 */
    fun getWebView(): WebView? = (fragmentRef.get() as? BaseTbsWebViewFragment<*, *>)?.webView

    @JavascriptInterface
    fun cjLoadAnShowRewardVideoAd(rewardId: String?, userId: String?) {
        LogUtils.info(LOG_TAG, "cjLoadAnShowRewardVideoAd, rewardId: $rewardId, userId: $userId")
        // JavascriptInterface methods run off the main thread, so the ad request is posted to the
        // UI thread; a null activity silently drops it.
        activity?.runOnUiThread {
            requestRewardAd(this, rewardId, userId)
        }
    }

    /** JS 侧可选传入 extend，透传至广告 loadReward。 */
    @JavascriptInterface
    fun cjLoadAnShowRewardVideoAd(rewardId: String?, userId: String?, extend: String) {
        LogUtils.info(LOG_TAG, "cjLoadAnShowRewardVideoAd, rewardId: $rewardId, userId: $userId")
        activity?.runOnUiThread {
            requestRewardAdWithExtend(this, rewardId, userId, extend)
        }
    }

    fun postAdResult(json: JSONObject) {
        LogUtils.info(LOG_TAG, "appCallBackAd >>>>>>>>>>>>>>>>>")
        // Ad events may arrive on any thread, while loadUrl on the web views must run on the UI
        // thread.
        activity?.runOnUiThread {
            deliverAdResult(json, this)
        }
    }

    fun loadRewardAd(rewardId: String?, userId: String?, extend: String) {
        adInitializer?.loadReward(
            rewardId,
            userId,
            extend,
            activity,
            object : AdInitializer.RewardCallback {
                override fun onEvent(jo: JSONObject) {
                    LogUtils.info(LOG_TAG, "callBackAd, jo: $jo")
                    if ("sampleProd".contains("Prod").not()) {
                        ToastUtil.show("广告回调: $jo")
                    }
                    // Each event is forwarded to the page as it is received.
                    postAdResult(jo)
                }
            }
        )
    }
}
