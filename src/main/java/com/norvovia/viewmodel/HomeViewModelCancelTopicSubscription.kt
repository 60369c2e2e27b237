/*
 * Cancels the live subscription for one zbId: it fetches the message settings, sets the subscribed
 * entry's flag to "0" and saves them through saveMsgSettingAndNotify, passing along the callback.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.bean.MsgSettingBean
import com.norvovia.api.AppManager

internal suspend fun HomeViewModel.cancelLiveSubscription(
    zbId: String,
    callback: (HomeTopicSubscriptionResult) -> Unit
) {
    val response = AppManager.getMsgSetting(
        hashMapOf("appid" to "YOUR_APP_ID")
    )
    // A failed fetch reports FAILED with the server message or a fixed fallback text, and saves
    // nothing.
    if (!response.isSuccess) {
        callback(
            HomeTopicSubscriptionResult(
                status = HomeTopicSubscriptionStatus.FAILED,
                message = response.msg ?: "获取订阅设置失败"
            )
        )
        return
    }

    val setting = response.data ?: MsgSettingBean(appid = "YOUR_APP_ID", liveSubscribe = ArrayList())
    val target = setting.liveSubscribe.orEmpty().firstOrNull {
        it.zbId == zbId && it.subscribeFlag == "1"
    }
    // If no subscribed entry exists for this zbId, CANCELLED is reported without saving.
    if (target == null) {
        callback(
            HomeTopicSubscriptionResult(
                status = HomeTopicSubscriptionStatus.CANCELLED,
                isSubscribed = false
            )
        )
        return
    }

    target.subscribeFlag = "0"
    saveMsgSettingAndNotify(
        msgSettingBean = setting,
        callback = callback,
        successStatus = HomeTopicSubscriptionStatus.CANCELLED,
        subscribed = false
    )
}
