/*
 * Shows a mediated feed ad inside a host container and logs the eCPM details of each show. The
 * listener holds the container, the feed ad, an isCurrent check and a failure callback. The show,
 * render-success and render-fail callbacks each return early when isCurrent() is false, so a
 * listener for an ad that has since been replaced changes nothing. On success the ad view becomes
 * the container's only child and the container's parent is made visible. On failure only onFailure
 * runs.
 */
package vzan.live.chuan_shan_jia.utils

import android.view.View
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTNativeAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo
import com.vellevik.lib_base.utils.LogUtils

class MediationRenderListenerImpl(
    val contentView: FrameLayout,
    val mTTFeedAd: TTFeedAd,
    private val isCurrent: () -> Boolean,
    private val onFailure: () -> Unit
) : MediationExpressRenderListener {

    fun logShowEcpm(ttNativeAd: TTNativeAd) {
        // When the ad has no mediation manager, nothing is logged.
        ttNativeAd.mediationManager?.let { mediationManager ->
            logEcpmInfo(mediationManager.showEcpm)
        }
    }

    fun logEcpmInfo(item: MediationAdEcpmInfo) {
        LogUtils.log(
            "PangolinAdvertisement ==>",
            "EcpmInfo: \nSdkName: ${item.sdkName},\nCustomSdkName: ${item.customSdkName}" +
                ",\nSlotId: ${item.slotId},\nEcpm: ${item.ecpm},\nReqBiddingType: ${item.reqBiddingType}" +
                ",\nErrorMsg: ${item.errorMsg},\nRequestId: ${item.requestId},\nRitType: ${item.ritType}" +
                ",\nAbTestId: ${item.abTestId},\nScenarioId: ${item.scenarioId},\nSegmentId: ${item.segmentId}" +
                ",\nChannel: ${item.channel},\nSubChannel: ${item.subChannel},\ncustomData: ${item.customData}"
        )
    }


    override fun onAdShow() {
        // This is a stale-listener guard: the show is not logged for an ad that is no longer the
        // current one.
        if (!isCurrent()) return
        LogUtils.log("PangolinAdvertisement ==>","MediationExpressRenderListenerImp onAdShow")
        logShowEcpm(mTTFeedAd)

    }

    override fun onAdClick() {
        LogUtils.log("PangolinAdvertisement ==>","MediationExpressRenderListenerImp onAdClick")

    }

    override fun onRenderSuccess(view: View?, width: Float, height: Float, flag: Boolean) {
        LogUtils.log("PangolinAdvertisement ==>","MediationExpressRenderListenerImp onRenderSuccess size=${width}x${height}")
        if (!isCurrent()) return
        val adView = mTTFeedAd.adView
        // The with block brings removeFromParent into scope. The view is detached first because
        // Android throws when addView is given a view that still has a parent.
        with(PangolinAdvertisementUtils) { adView.removeFromParent() }
        // Old children are cleared so that the container holds exactly one ad view.
        contentView.removeAllViews()
        contentView.addView(adView)
        (contentView.parent as? View)?.visibility = View.VISIBLE
    }

    override fun onRenderFail(view: View?, msg: String?, code: Int) {
        LogUtils.log("PangolinAdvertisement ==>","MediationExpressRenderListenerImp onRenderFail")
        if (!isCurrent()) return
        // The failure callback fires only for the current ad. The message and code are not passed
        // on.
        onFailure()
    }
}
