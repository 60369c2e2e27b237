/*
 * Shows a single feed ad inside a fragment's ad container and tears it down again.
 * showAdvertisement replaces any earlier Controller stored as a view tag, then has the new one
 * check readiness, request one ad and attach it. The Controller is tied to the fragment's view
 * lifecycle. It checks isCurrent after each suspension so that a stale request never touches the
 * views. loadFeedAd2 turns the SDK's callback into a suspend call, and FeedLoadCallback destroys
 * any ad that is no longer wanted.
 */
package vzan.live.chuan_shan_jia.utils

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.djx.utils.UIUtil
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.vellevik.lib_base.utils.LogUtils
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import ext.hide
import ext.show
import vzan.live.chuan_shan_jia.R
import vzan.live.chuan_shan_jia.fragments.HomeShortVideoFragment

object PangolinAdvertisementUtils {

    private const val LOG_TAG = "PangolinAdvertisement ==>"


    // -------------------------------------------------------------------------
    // 常量
    // -------------------------------------------------------------------------

    private const val FEED_WIDTH_DP = 375
    private const val FEED_HEIGHT_DP = 60
    private const val FEED_OFFSET_DP = 0

    const val PROJECT_ZHIHUI = "zhihuibianmin"
    const val PROJECT_YUHUI = "yuhuiyida"
    const val PROJECT_YANZHENXUAN = "yanzhenxuan"
    const val PROJECT_SHIGUANG = "shiguangyueji"
    const val PROJECT_ZHONGYU = "zhongyulive"

    // -------------------------------------------------------------------------
    // 公开 API
    // -------------------------------------------------------------------------

    /**
     * 显示广告。
     */
    fun showAdvertisement(fragment: HomeShortVideoFragment) {
        if ("".isBlank()) return

        // The view is null before it is created or after it is destroyed, so there is nothing to
        // attach to.
        val rootView = fragment.view ?: return

        val adGroup = rootView.findViewById<FrameLayout>(R.id.flAdvertisementGroup) ?: return
        val adContent = rootView.findViewById<FrameLayout>(R.id.flAdvertisementContent) ?: return

        // 销毁旧实例
        (adContent.getTag(R.id.flAdvertisementContent) as? Controller)?.destroy()

        // The tag on adContent is how the next call finds and destroys this controller, and the
        // view-lifecycle observer destroys it when the view goes away.
        val controller = Controller(fragment, rootView, adGroup, adContent)
        adContent.setTag(R.id.flAdvertisementContent, controller)
        fragment.viewLifecycleOwner.lifecycle.addObserver(controller)
        controller.load()
    }

    fun releaseAdvertisement(fragment: HomeShortVideoFragment) {

    }
    // -------------------------------------------------------------------------
    // Controller
    // -------------------------------------------------------------------------

    private class Controller(
        private val fragment: HomeShortVideoFragment,
        val rootView: View,
        private val adGroup: FrameLayout,
        private val adContent: FrameLayout,
    ) : DefaultLifecycleObserver {

        /**
         * Snapshot of the fragment's request sequence, which isCurrent compares against so that
         * results from a superseded request are dropped.
         */
        val token = fragment.getRequestSeq()
        var loadJob: Job? = null
        /**
         * Held from load until destroy so that destroy can release the SDK ad.
         */
        private var feedAd: TTFeedAd? = null
        var destroyed = false

        fun load() {
            adGroup.hide() // 先隐藏
            adGroup.findViewById<View>(R.id.ivCloseAdvertisement)
                ?.setOnClickListener { destroy() }

            // The job runs in the view lifecycle scope, so it is cancelled when the view is
            // destroyed, even apart from destroy().
            loadJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
                // Each wait can take seconds, so isCurrent is checked again after every suspend
                // step.
                if (!isSDKInit() || !isCurrent()) return@launch
                if (!isSDKLogin() || !isCurrent()) return@launch

                val act = fragment.activity ?: return@launch
                val containerWidth = getAdvertisementViewWidth(fragment)
                // A width of 0 means the layout never finished within the retry window, so the
                // load is abandoned.
                if (containerWidth <= 0 || !isCurrent()) return@launch

                val widthDp = UIUtil.px2dp(containerWidth)
                val ad = try {
                    // Only the width is given, and height keeps its default of 0f as the accepted
                    // express size.
                    loadFeedAd2(act, widthDp.toFloat())
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that the coroutine really stops; other failures,
                    // such as onError's IllegalStateException, are only logged.
                    throw e
                } catch (e: Exception) {
                    LogUtils.error(LOG_TAG, "信息流请求失败：$e")
                    return@launch
                } ?: return@launch

                // The ad is stored before the isCurrent check so that destroy() below can release
                // it.
                feedAd = ad
                if (!isCurrent()) {
                    destroy()
                    return@launch
                }

                bindContainers(adGroup, adContent)
                ad.setDislikeCallback(act, DislikeCallback { destroy() })

                // Without a mediation manager the ad stays hidden and is released only when the
                // controller is destroyed.
                val isExpress = ad.mediationManager?.isExpress ?: return@launch
                if (isExpress) {
                    // Express ads render asynchronously, so the listener gets isCurrent and
                    // destroy to make the same check when rendering finishes.
                    ad.setExpressRenderListener(
                        MediationRenderListenerImpl(adContent, ad, ::isCurrent, ::destroy)
                    )
                    ad.render()
                } else {
                    val adView = NativeAdViewBuilder.build(
                        ad, act, null, feedAdApi = PangolinApi(),
                    )
                    if (adView != null && isCurrent()) {
                        // The built view is detached from any earlier parent, because addView
                        // would reject a view that already has one.
                        adView.removeFromParent()
                        adContent.removeAllViews()
                        adContent.addView(adView)
                        adGroup.show()
                    }
                }
            }
        }

        /**
         * This is false once destroyed, or when the fragment no longer regards this token and root
         * view as the visible request.
         */
        private fun isCurrent() = !destroyed && fragment.isVisibleForRequest(token, rootView)

        /**
         * The method is idempotent. The flag is set first so that a running job sees isCurrent as
         * false.
         */
        fun destroy() {
            if (destroyed) return
            destroyed = true
            loadJob?.cancel()
            feedAd?.destroy()
            feedAd = null
            // Views are cleared only while this controller is still the registered one, so a stale
            // controller cannot wipe a newer ad.
            if (adContent.getTag(R.id.flAdvertisementContent) === this) {
                adContent.removeAllViews()
                adGroup.hide()
                adContent.setTag(R.id.flAdvertisementContent, null)
            }
            // The observer is removed from whatever view lifecycle is current. If the view is
            // already gone, value is null and nothing happens.
            fragment.viewLifecycleOwnerLiveData.value?.lifecycle?.removeObserver(this)
        }

        override fun onDestroy(owner: LifecycleOwner) = destroy()
    }

    // -------------------------------------------------------------------------
    // SDK 加载
    // -------------------------------------------------------------------------

    /**
     * 加载广告
     */
    private suspend fun loadFeedAd2(
        act: Activity,
        width: Float = 0f,
        height: Float = 0f,
    ): TTFeedAd? = suspendCancellableCoroutine { cont ->
        LogUtils.debug(
            LOG_TAG,
            "getAdvertisementView act = ${act.javaClass.simpleName} widthDp = $width heightDp = $height"
        )

        TTAdSdk.getAdManager()
            .createAdNative(act)
            .loadFeedAd(createFeedAdSlot(width, height), FeedLoadCallback(cont))
    }

    /**
     * The slot asks for exactly one ad at the given accepted size.
     */
    private fun createFeedAdSlot(
        width: Float,
        height: Float,
    ): AdSlot = AdSlot.Builder()
        .setCodeId("") // setCodeId对我们当前项目无意义，但是参数不能空
        .setMediationAdSlot(createMediationSlot())
        .setExpressViewAcceptedSize(width, height)
        .setAdCount(1)
        .build()

    private fun createMediationSlot() = MediationAdSlot.Builder()
        .setExtraObject("show_adn_load_error_detail", true)
        .build()

    /**
     * 一个类，一次性回调
     * 用于 loadFeedAd
     */
    private class FeedLoadCallback(private val cont: CancellableContinuation<TTFeedAd?>) : TTAdNative.FeedAdListener {
        // If the caller was cancelled before the result arrived, every returned ad is destroyed
        // instead of leaked.
        override fun onFeedAdLoad(ads: List<TTFeedAd?>?) {
            LogUtils.debug(LOG_TAG, "getAdvertisementView onFeedAdLoad")
            // 这一句保证了一次性回调的性质
            if (!cont.isActive) {
                ads.orEmpty().forEach { it?.destroy() }
                return
            }
            // Only the first ad is used. For example, with 3 ads returned, the last 2 are
            // destroyed.
            ads.orEmpty().drop(1).forEach { it?.destroy() }
            val ad = ads?.firstOrNull()
            // An empty or null list resumes with null. The onCancellation lambda destroys the ad
            // if cancellation wins the race after the resume.
            cont.resume(ad) { ad?.destroy() }
        }

        override fun onError(code: Int, message: String?) {
            LogUtils.error(LOG_TAG, "getAdvertisementView onError code = $code msg = $message")
            // 这一句保证了一次性回调的性质
            if (!cont.isActive) return
            // This exception surfaces in load's catch block.
            cont.resumeWithException(IllegalStateException("code = $code msg = $message"))
        }
    }

    // -------------------------------------------------------------------------
    // 工具方法
    // -------------------------------------------------------------------------

    /**
     * 获取广告展示的宽度（像素）
     * 宽度取自 viewAdvertisementGroupWidth，未布局完成时每秒重试一次
     */
    private suspend fun getAdvertisementViewWidth(fragment: HomeShortVideoFragment): Int = withContext(Dispatchers.Main) {
        var aim = fragment.view?.findViewById<View>(R.id.viewAdvertisementGroupWidth)
        var count = 0
        // The check runs up to 5 times at 1 second each, so about 5 seconds at most. The view is
        // looked up again each time because it may have been recreated.
        while ((aim?.width ?: 0) <= 0 && count < 5) { // 最多也就5s，不需要和fragment的生命周期绑定了
            count++
            delay(1000)
            aim = fragment.view?.findViewById(R.id.viewAdvertisementGroupWidth)
        }
        // If the view was never laid out, this yields 0.
        aim?.width ?: 0
    }

    /**
     * SDK 是否完成登录，在主线程检查
     */
    private suspend fun isSDKLogin(): Boolean = withContext(Dispatchers.Main) {
        // The login check runs on the main thread.
        TaskRoomLiveUtils.isSDKLoginCheck()
    }

    private suspend fun isSDKInit(): Boolean = withContext(Dispatchers.Main) {
        // This makes up to 10 checks, one second apart, and starts initialization only after the
        // first miss. For example, if the SDK becomes ready at 3.5 s, the check at i=4 returns
        // true.
        repeat(10) { i ->
            val isInit = PangolinSdkInitUtils.sdkReadyFlow.value == true
            if (isInit) return@withContext true
            if (i == 0) PangolinSdkInitUtils.initSdk()
            delay(1000)
        }
        // A final check after the tenth wait.
        PangolinSdkInitUtils.sdkReadyFlow.value == true
    }

    private fun bindContainers(adGroup: FrameLayout, adContent: FrameLayout) {
    }

    /**
     * 从现在的父容器抽离出 View
     */
    fun View?.removeFromParent() {
        // The receiver may be null. Only ViewGroup parents can remove a child, so any other parent
        // is left alone.
        if (this == null) return
        val parent = parent
        if (parent is ViewGroup) {
            parent.removeView(this)
        }
    }

}
