/*
 * Adapts the ad SDK's dislike callback. Choosing a dislike reason logs the choice and runs
 * onClose, while cancel and show only log.
 */
package vzan.live.chuan_shan_jia.utils

import com.bytedance.sdk.openadsdk.TTAdDislike
import com.vellevik.lib_base.utils.LogUtils

private const val TAG = "PangolinAdvertisement ==>"

class DislikeCallback(val onClose: () -> Unit) : TTAdDislike.DislikeInteractionCallback {
    override fun onSelected(position: Int, value: String?, enforce: Boolean) {
        LogUtils.log(TAG, "DislikeInteractionCallbackImp onSelected p0 = $position p1 = $value p2 = $enforce")
        // onClose runs on every selection, whatever enforce is.
        onClose()
    }

    override fun onCancel() {
        LogUtils.log(TAG, "DislikeInteractionCallbackImp onCancel")

    }

    override fun onShow() {
        LogUtils.log(TAG, "DislikeInteractionCallbackImp onShow")

    }
}
