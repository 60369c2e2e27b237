package vzan.live.chuan_shan_jia.utils

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.TTFeedAd

/**
 * The view of a native (not self-rendered) feed ad, as the ad SDK draws it.
 */
object NativeAdViewBuilder {
    fun build(ad: TTFeedAd, activity: Activity, parent: ViewGroup?, feedAdApi: PangolinApi): View? =
        if (activity.isFinishing) null else ad.adView
}
