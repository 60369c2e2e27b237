/*
 * Fetches message settings and caches them. It reports SUBSCRIBED through the callback when an
 * entry for zbId has subscribeFlag "1", and otherwise passes the callback to model.showPushDialog.
 * A failed fetch reports FAILED with the server message or a default text.
 */
package com.norvovia.viewmodel

import androidx.fragment.app.FragmentActivity
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager

internal suspend fun requestTopicSubscription(
    callback: (HomeTopicSubscriptionResult) -> Unit,
    model: HomeViewModel,
    activity: FragmentActivity,
    zbId: String
) {
    val params = hashMapOf("appid" to "YOUR_APP_ID")
    val response = AppManager.getMsgSetting(params)
    if (!response.isSuccess) {
        callback(
            HomeTopicSubscriptionResult(
                status = HomeTopicSubscriptionStatus.FAILED,
                message = response.msg ?: "获取订阅设置失败"
            )
        )
        return
    }

    // A successful response without data becomes an empty subscription list, which always leads to
    // the dialog below.
    val msgSetting = response.data ?: MsgSettingBean(appid = "YOUR_APP_ID", liveSubscribe = ArrayList())
    VzanSPUtils.saveMsgSetting(msgSetting)
    val isSubscribed = msgSetting.liveSubscribe.orEmpty().any { item ->
        item.zbId == zbId && item.subscribeFlag == "1"
    }

    if (isSubscribed) {
        callback(
            HomeTopicSubscriptionResult(
                status = HomeTopicSubscriptionStatus.SUBSCRIBED,
                isSubscribed = true
            )
        )
        return
    }

    model.showPushDialog(activity, zbId, callback)
}
