/*
 * Runs the launch screen. A custom-scheme payment callback is turned into an event and the screen
 * closes. Otherwise it shows an optional remote splash image, then either asks for privacy consent
 * or uses stored settings to choose between a splash ad and a two-second wait. Every route ends in
 * navigateToNextScreen, which opens home, invitation binding or guidance. Ad callbacks reach the
 * activity through the static companion functions. The adFinished flag, set by onPause/onResume
 * and the ad timeout, holds navigation back until the activity is in the foreground.
 */
package com.norvovia.ui.login

import android.content.Intent
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import ads.AdInitializer
import com.bumptech.glide.Glide
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.utils.ActivityStackManager
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.databinding.ActivitySplashBinding
import com.norvovia.dialog.ProtocolDialog
import com.norvovia.logging.AppPaymentLog
import com.norvovia.ui.HomeActivity
import com.norvovia.utils.AppInitUtils
import com.norvovia.utils.CSJSplashAdUtils
import com.norvovia.utils.ClusterType
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.SplashAdHelper
import com.norvovia.viewmodel.SplashViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class AppStartActivity : BaseActivity<SplashViewModel, ActivitySplashBinding>() {

    private val logTag = "${AppStartActivity::class.java.simpleName} ==>"

    /**
     * Created only when a splash image URL is configured, by ensureSplashImageView, and cleared in
     * onDestroy.
     */
    private var splashImageView: ImageView? = null

    companion object {
        @JvmStatic
        fun onAdDismissedNavigate(activity: AppStartActivity) {
            LogUtils.i(activity.logTag,"=======跳转111==")
            activity.navigateToNextScreen()
        }

        @JvmStatic
        fun onAdTimeoutFinish(activity: AppStartActivity) {
            LogUtils.i(activity.logTag,"=======跳转222==")
            activity.finishSplashIfReady()
        }

        @JvmStatic
        fun onCsjAdDismissed(activity: AppStartActivity) {
            LogUtils.i(activity.logTag, "=======跳转999==")
            activity.navigateToNextScreen()
        }
    }


    override fun getViewModelClass(): Class<SplashViewModel> {
        return SplashViewModel::class.java
    }

    /**
     * 启动拦截判断
     * @return true 表示已拦截
     */
    override fun shouldInterceptStart(): Boolean {
        // When launched through the custom scheme the activity only relays: the URI is recorded,
        // posted on EventBus with code 655362 and the activity finishes, returning true so the
        // base class skips normal startup.
        val schemeType = intent.scheme
        if (schemeType == "xiaodandian") {
            val backParam = intent.dataString
            AppPaymentLog.recordAlipayCallback(backParam, "AppStartActivity")
            LogUtils.d("backParam: $backParam")
            EventBus.getDefault().post(MessageEvent(655362, backParam))
            finish()
            return true
        } else {
            LogUtils.d("========程序退出后台====ON_RESUME=重新启动app时把记录的话题清空=")
            // A normal launch clears any stored topic; the stack loop below only logs which
            // activities are still alive.
            if (!TextUtils.isEmpty(VzanSPUtils.getH5TopicLive())) {
                VzanSPUtils.setH5TopicLive("")
            }
            val activityList = ActivityStackManager.activities
            activityList.forEach { activity ->
                LogUtils.d("===============部份手机在桌面点击会重启app=11========${activity.javaClass}")
            }
            return super.shouldInterceptStart()
        }
    }


    override fun createViewBinding(): ActivitySplashBinding {
        return ActivitySplashBinding.inflate(layoutInflater)
    }

    override fun initView() {
        registerBackCallback()
        val appBasicSetting = VzanSPUtils.appBasicSetting
        // A null or empty URL skips the image entirely, so no extra view is created.
        appBasicSetting.splashImage?.takeIf { it.isNotEmpty() }?.let { imageUrl ->
            val imageView = ensureSplashImageView()
            LogUtils.i(logTag,"splashImage: ${appBasicSetting.splashImage}")
            Glide.with(this).load(imageUrl).into(imageView)
        }
    }


    private fun ensureSplashImageView(): ImageView {
        // Reuses the view made earlier, so repeated calls never add a second image.
        splashImageView?.let { return it }

        val root = binding.root as? ViewGroup
            ?: error("ActivitySplashBinding root must be a ViewGroup")
        val imageView = ImageView(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.FIT_XY
        }
        // Inserting at the ads container's index puts the image before it in child order, so it
        // draws underneath the ad; if adsFl is child 1, the image becomes child 1 and adsFl moves
        // to 2. If adsFl is not a direct child, the image is appended last.
        val adsFrameIndex = root.indexOfChild(binding.adsFl)
        if (adsFrameIndex >= 0) {
            root.addView(imageView, adsFrameIndex)
        } else {
            root.addView(imageView)
        }
        splashImageView = imageView
        return imageView
    }
    /**
     * 显示隐私政策对话框
     */
    private fun showPrivacyDialog() {
        // Returns early once consent is stored; agreeing in the dialog leads straight to
        // navigation.
        if (VzanSPUtils.getIsShowProtocol()) {
            return
        }
        ProtocolDialog(this, object : ProtocolDialog.PrivacyAgreedListener {
            override fun onAgreed() {
                navigateToNextScreen()
            }
        }).showSafely()
    }


    override fun initData() {
        if (VzanSPUtils.getIsShowProtocol()) {
            // 已经同意协议
            if (VzanSPUtils.isAuditVersion) {
                navigateToNextScreen()
                return
            }
            var channelName: String = AppInitUtils.UMChannelName
            // "".contains(channelName) is true only when channelName is empty, in which case the
            // splash just waits two seconds.
            if ("".contains(channelName)) {
                lifecycleScope.launch {
                    delay(2000)
                    navigateToNextScreen()
                }
            } else {
                if ("".isNotEmpty()) {
                    if (SplashAdHelper.isFlameSplashAllowed()) {
                        loadSplashAd()
                    } else {
                        lifecycleScope.launch {
                            delay(2000)
                            navigateToNextScreen()
                        }
                    }
                } else if ("".isEmpty()) {
                    var mUniqueId = "YOUR_UNIQUE_ID"
                    if(mUniqueId.isEmpty()){
                        lifecycleScope.launch {
                            delay(2000)
                            navigateToNextScreen()
                        }
                        return
                    }
                    val appBasicSetting = VzanSPUtils.appBasicSetting
                    // A null id becomes empty, which can never match because blank entries are
                    // filtered out of the list.
                    val currentZbId = LiveRoomsSwitchUtils.getZBId() ?: ""
                    val excludeList = appBasicSetting.adExcludeZbId
                        ?.split(",")
                        ?.map { it.trim() }
                        ?.filter { it.isNotEmpty() }
                        ?: emptyList()

                    // adOpen -1 always shows the ad, 1 shows it unless the current id is excluded,
                    // and any other value skips it. Example: adExcludeZbId "12, ,34" becomes [12,
                    // 34]; with adOpen 1, id "34" skips while id "56" loads the ad.
                    val shouldSkip = appBasicSetting.adOpen != -1 &&
                        (appBasicSetting.adOpen != 1 || excludeList.contains(currentZbId))
                    if (shouldSkip) {
                        lifecycleScope.launch {
                            delay(2000)
                            navigateToNextScreen()
                        }
                    } else {
                        loadSplashAd()
                    }
                } else {
                    // The SDK gets one more readiness check after 500 ms; if it is still not ready
                    // the ad is skipped.
                    if (TTAdSdk.isSdkReady()) {
                        loadCsjSplashAd()
                    } else {
                        // SDK 未就绪时稍后再试一次，仍未就绪则直接跳转
                        lifecycleScope.launch {
                            delay(500)
                            if (TTAdSdk.isSdkReady()) {
                                loadCsjSplashAd()
                            } else {
                                navigateToNextScreen()
                            }
                        }
                    }
                }
            }
        } else {
            // 还未同意协议，弹出隐私政策对话框
            showPrivacyDialog()
        }
    }

    private fun loadSplashAd() {
        try {
            // The implementation is looked up by name at run time, so a missing class throws into
            // the catch below, which skips the ad.
            val impl = Class.forName("com.norvovia.ads.AdInitializerImpl")
                .getDeclaredConstructor().newInstance() as? AdInitializer
            // Kept so onDestroy can release it.
            adInitializer = impl
            // The ad SDK is started once the user has accepted the privacy terms, before its first ad.
            impl?.initialize()
            // Dismissal navigates at once; the timeout goes through finishSplashIfReady, which
            // waits until the activity is resumed.
            impl?.loadSplashAd(
                this,
                binding.adsFl,
                { onAdDismissedNavigate(this) },
                { onAdTimeoutFinish(this) }
            )
        } catch (e: Exception) {
            LogUtils.i(logTag,"====广告加载异常，直接进入首页====${e}")
            // 广告类加载失败或反射异常，跳过广告直接进入首页
            navigateToNextScreen()
        }
    }

    private fun registerBackCallback() {
        // 拦截返回键
        val backCallback = object : OnBackPressedCallback(true) {
            // The empty handler consumes every back press while this screen is shown.
            override fun handleOnBackPressed() {
            }
        }
        onBackPressedDispatcher.addCallback(this, backCallback)
    }

    private var adInitializer: AdInitializer? = null
    /**
     * True while the activity is resumed; a timeout arriving while paused also sets it, so the
     * next onResume navigates.
     */
    private var adFinished = false

    /**
     * A timeout while resumed finds the flag true and navigates now; while paused it only sets the
     * flag, and the following onResume completes the navigation.
     */
    private fun finishSplashIfReady() {
        if (adFinished) {
            LogUtils.i(logTag,"=======跳转3333==")
            navigateToNextScreen()
        } else {
            LogUtils.i(logTag,"=======跳转4444==")
            adFinished = true
        }
    }

    private fun loadCsjSplashAd() {
        // 穿山甲 SDK 独立加载逻辑
        CSJSplashAdUtils.loadSplashAd(this, binding.adsFl) {
            onCsjAdDismissed(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the ad container is best effort: any exception is ignored so the remaining
        // cleanup still runs.
        try {
            binding.adsFl.removeAllViews()
        } catch (e: Exception) {
        }
        splashImageView = null
        adInitializer?.destroy()
        adInitializer = null
    }

    override fun onPause() {
        super.onPause()
        LogUtils.i(logTag,"=======跳转777==")
        // Reset so a timeout during the pause is deferred instead of navigating in the background.
        adFinished = false
    }

    override fun onResume() {
        super.onResume()
        // The first resume only arms the flag; a later resume navigates only if the flag was set
        // again while paused, for example by the ad timeout.
        if (adFinished) {
            LogUtils.i(logTag,"=======跳转5555==")
            navigateToNextScreen()
        }
        LogUtils.i(logTag,"=======跳转888==")
        adFinished = true
    }

    /**
     * 跳转到下一个界面
     */
    private fun navigateToNextScreen() {
        lifecycleScope.launch {
        }
        // 检查用户是否已登录，决定跳转到主页面还是引导界面
        if (VzanSPUtils.isLoggedIn()) {
            var pstyle = ClusterType.fromValue("2");
            if (pstyle == ClusterType.STYLE_3) {
                var hasInviteRelation = VzanSPUtils.hasInviteRelation
                if (!hasInviteRelation) {
                    IntentUtils.startBindInvitationCodeActivity(this, false)
                    ActivityStackManager.finishActivity(BindInvitationCodeActivity::class.java)
                    return
                }
            }
            // 直接进入主页面
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        } else {
            // 未登录，进入引导界面
            lifecycleScope.launch {
                IntentUtils.startGuidanceActivity(this@AppStartActivity)
                finish()
            }
        }
    }

}
