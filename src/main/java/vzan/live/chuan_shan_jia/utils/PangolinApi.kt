package vzan.live.chuan_shan_jia.utils

import android.app.Activity
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk

/**
 * The ad SDK's loader for the feed ads of an activity.
 */
class PangolinApi {
    fun adNative(activity: Activity): TTAdNative = TTAdSdk.getAdManager().createAdNative(activity)
}
