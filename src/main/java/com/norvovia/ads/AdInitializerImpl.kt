/*
 * Wraps the CJ mobile ad SDK behind AdInitializer. initialize sets privacy, app-list and user-id
 * options and then starts the SDK. loadSplashAd stores a new CJSplash in mSplash. Its
 * SplashAdListener shows that splash once it has loaded, and ends the flow through onAdFinished on
 * errors or onAmpsAdDismiss on close. loadReward configures the single shared cjRewardVideo and
 * attaches a RewardAdListener. On load, that listener writes the eCPM into the extend JSON, emits
 * an onLoad event and calls showAd. Each later reward callback is forwarded to the caller as JSON
 * carrying eventType and adType.
 */
package com.norvovia.ads

import android.app.Activity
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import cj.mobile.CJMobileAd
import cj.mobile.CJRewardVideo
import cj.mobile.CJSplash
import cj.mobile.listener.CJInitListener
import cj.mobile.listener.CJRewardListener
import cj.mobile.listener.CJSplashListener
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import ads.AdInitializer
import org.json.JSONObject

/**
 * 领页广告SDK初始化与广告加载封装
 * 未配置 AMPS_APPID / 广告位ID 时跳过初始化与广告加载
 */
class AdInitializerImpl : AdInitializer{

    /**
     * Holds the splash from the latest loadSplashAd; SplashAdListener.onLoad reads it to show the
     * ad, and destroy clears it.
     */
    private var mSplash: CJSplash? = null

    /**
     * One reward video object is reused by every loadReward call, so each call replaces the
     * listener set by the previous one; RewardAdListener reads the eCPM and sets extend on this
     * same instance.
     */
    val cjRewardVideo: CJRewardVideo = CJRewardVideo()

    var mExtend = ""

    /**
     * Destroys and drops the splash only when one exists, so calling this twice does nothing the
     * second time.
     */
    override fun destroy() {
        mSplash?.let {
            it.destroy()
            mSplash =null
        }
    }

    override fun initialize() {
        val ampsAppId = "YOUR_AMPS_APP_ID"
        // An empty app id only logs and returns, leaving the SDK uninitialized.
        if (ampsAppId.isEmpty()) {
            LogUtils.log("====当前渠道未配置AMPS_APPID(领页AppKey)，跳过初始化====")
            return
        }

        // Privacy consent, the app-list switch and the user id from saved preferences are all set
        // before init is called.
        CJMobileAd.privacyCompliance(AppContextHolder2.getContext(), true);
        CJMobileAd.isCanUseAppList(false)
        CJMobileAd.setAppUserId(VzanSPUtils.getUserId());
        CJMobileAd.init(AppContextHolder2.getContext(), ampsAppId, SdkInitListener())
    }

    /**
     * 加载开屏广告
     *
     * @param activity      当前 Activity
     * @param adsContainer  开屏广告容器
     * @param onAdFinished  广告结束回调
     */
    override fun loadSplashAd(
        activity: Activity,
        adsContainer: FrameLayout,
        onAdFinished: () -> Unit,
        onAmpsAdDismiss: () -> Unit
    ) {
        val splashId = "YOUR_SPLASH_SPACE_ID"
        // Without a splash space id, onAdFinished runs at once so the caller moves on instead of
        // waiting for a listener callback.
        if (splashId.isEmpty()) {
            LogUtils.log("====当前渠道未配置SPACEID(领页开屏广告位ID)，跳过广告加载====")
            onAdFinished()
            return
        }

        // The ad is requested at the full display size in pixels, e.g. 1080 by 2340 on a screen of
        // that size.
        val metrics = activity.resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels

        // Each call creates a fresh CJSplash in mSplash; the listener later looks it up there to
        // show it in adsContainer.
        mSplash = CJSplash()
        mSplash!!.loadAd(activity, splashId, width, height, SplashAdListener(onAdFinished, this, activity, adsContainer, onAmpsAdDismiss))
    }

    /**
     * 加载激励视频广告
     *
     */
    override fun loadReward(
        adId: String?,
        userId: String?,
        extend: String?,
        activity: FragmentActivity?,
        callBack: AdInitializer.RewardCallback
    ) {

        // Sets the user, a new listener bound to this call's callback and extend, preloading off
        // and the host activity, then loads by adId; showing happens only later, in
        // RewardAdListener.onLoad.
        cjRewardVideo.setUserId(userId)
        cjRewardVideo.setListener(RewardAdListener(callBack, this, extend, adId, activity))
        cjRewardVideo.setIsPreLoad(false)
        cjRewardVideo.setMainActivity(activity)
        cjRewardVideo.loadAd(adId)
    }

    /**
     * SDK 初始化监听器
     */
    class SdkInitListener : CJInitListener {
        /**
         * The result is only logged; nothing records it, so later load calls run whether or not
         * init succeeded.
         */
        override fun initFailed(s: String) {
            LogUtils.log("====领页SDK初始化失败====msg=$s")
        }

        override fun initSuccess() {
            LogUtils.log("====领页SDK初始化成功====")
        }
    }

    /**
     * 开屏广告回调
     */
    class SplashAdListener internal constructor(
        private val onAdFinished: () -> Unit,
        private val adInitializer: AdInitializerImpl,
        private val activity: Activity,
        private val adsContainer: FrameLayout,
        private val onAmpsAdDismiss: () -> Unit
    ) :

        CJSplashListener {
        /**
         * A load failure ends the splash flow through onAdFinished, the same path as a show
         * failure.
         */
        override fun onError(s: String, s1: String) {
            LogUtils.log("=====领页开屏广告加载失败=======code=$s, msg=$s1")
            onAdFinished.invoke()
        }

        override fun onLoad() {
            LogUtils.log("=====领页开屏广告加载成功=======")

            // Shows into the container only after loading; the safe call on mSplash makes this a
            // no-op if destroy ran first.
            adInitializer.run { mSplash }?.showAd(activity,adsContainer)
        }

        override fun onShow() {
            LogUtils.log("=====领页开屏广告展示=======")
        }

        override fun onShowError(s: String) {
            LogUtils.log("=====领页开屏广告展示失败=====msg=$s")
            onAdFinished.invoke()
        }

        override fun onClick() {
            LogUtils.log("=====领页开屏广告点击=======")
        }

        override fun onClose() {
            LogUtils.log("=====领页开屏广告关闭=======")
            // A normal close is reported through onAmpsAdDismiss rather than onAdFinished, so
            // callers can tell it apart from an error.
            onAmpsAdDismiss()
        }
    }

    /**
     * Turns each reward-video callback into a JSON event with eventType and adType and passes it
     * to callBack.onEvent; onLoad also writes extend and starts playback.
     */
    class RewardAdListener internal constructor(
        private val callBack: AdInitializer.RewardCallback,
        private val adInitializer: AdInitializerImpl,
        private val extend: String?,
        private val id :String?,
        private val activity: FragmentActivity?
    ) :
        CJRewardListener {
        override fun onLoad() {
            LogUtils.log("=====领页激励视频广告:加载成功=======")
            // The eCPM is read from the shared instance once it has loaded.
            val revenue = adInitializer.cjRewardVideo.getEcpm()
            // 解析 extend
            var jsonExtend: JSONObject
            // A null extend becomes "{}", and malformed text falls back to an empty object, so
            // extend "abc" ends up as just {"revenue":…}.
            try {
                jsonExtend = JSONObject(extend ?: "{}")
            } catch (e: Exception) {
                jsonExtend = JSONObject()
            }

            // 更新收益信息
            jsonExtend.put("revenue", revenue)

            LogUtils.log("=====领页激励视频广告:设置扩展参数======= jsonExtend: $jsonExtend")
            if (!"demoProd".contains("Prod"))
                ToastUtil.show("设置扩展参数: $jsonExtend")

            // 设置扩展参数
            adInitializer.cjRewardVideo.setExtend(jsonExtend.toString())
            // The onLoad event is sent before showAd; a JSON or callback exception is swallowed
            // and the ad is still shown.
            val jsonOnLoad = JSONObject()
            try {
                jsonOnLoad.put("eventType", "onLoad")
                jsonOnLoad.put("adType", "rewardVideo")
                LogUtils.log("=====领页激励视频广告:回调广告数据=======")
                callBack.onEvent(jsonOnLoad)
            } catch (ignored: Exception) {
            }
            LogUtils.log("=====领页激励视频广告:展示广告=======")
            if (!"demoProd".contains("Prod"))
                ToastUtil.show("展示广告: $id")
            // Passes the possibly null activity given to loadReward.
            adInitializer.cjRewardVideo.showAd(activity)
        }

        override fun onError(s: String, s1: String) {
            val jsonOnError = JSONObject()
            try {
                jsonOnError.put("eventType", "onError")
                jsonOnError.put("adType", "rewardVideo")
                // The error event carries the SDK's code and message strings unchanged.
                jsonOnError.put("code", s)
                jsonOnError.put("msg", s1)
                callBack.onEvent(jsonOnError)
            } catch (ignored: Exception) {
            }
        }

        override fun onClick() {
            val jsonOnClick = JSONObject()
            try {
                jsonOnClick.put("eventType", "onClick")
                jsonOnClick.put("adType", "rewardVideo")
                callBack.onEvent(jsonOnClick)
            } catch (ignored: Exception) {
            }
        }

        override fun onShow() {
            val jsonOnShow = JSONObject()
            try {
                jsonOnShow.put("eventType", "onShow")
                jsonOnShow.put("adType", "rewardVideo")
                callBack.onEvent(jsonOnShow)
            } catch (ignored: Exception) {
            }
        }

        override fun onVideoStart() {
            val jsonOnVideoStart = JSONObject()
            try {
                jsonOnVideoStart.put("eventType", "onVideoStart")
                jsonOnVideoStart.put("adType", "rewardVideo")
                callBack.onEvent(jsonOnVideoStart)
            } catch (ignored: Exception) {
            }
        }

        override fun onVideoEnd() {
            val jsonOnVideoEnd = JSONObject()
            try {
                jsonOnVideoEnd.put("eventType", "onVideoEnd")
                jsonOnVideoEnd.put("adType", "rewardVideo")
                callBack.onEvent(jsonOnVideoEnd)
            } catch (ignored: Exception) {
            }
        }

        override fun onClose() {
            val jsonOnClose = JSONObject()
            try {
                jsonOnClose.put("eventType", "onClose")
                jsonOnClose.put("adType", "rewardVideo")
                callBack.onEvent(jsonOnClose)
            } catch (ignored: Exception) {
            }
        }

        override fun onReward(s: String) {
            val jsonOnReward = JSONObject()
            try {
                jsonOnReward.put("eventType", "onReward")
                jsonOnReward.put("adType", "rewardVideo")
                // The string the SDK passes with the reward is forwarded as requestId.
                jsonOnReward.put("requestId", s)
                callBack.onEvent(jsonOnReward)
            } catch (ignored: Exception) {
            }
        }
    }

}
