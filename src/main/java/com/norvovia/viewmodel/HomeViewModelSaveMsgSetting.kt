/*
 * Saves a message-setting bean to the server, then on success stores the returned setting,
 * refreshes push tags, posts a bus event and reports the caller's status; on failure it toasts the
 * server message and reports FAILED.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.utils.GsonUtils
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.vellevik.lib_base.utils.BusRegistry
import com.norvovia.api.AppManager
import com.norvovia.utils.JPushNotificationUtils

internal suspend fun HomeViewModel.saveMsgSettingAndNotify(
    msgSettingBean: MsgSettingBean,
    callback: ((HomeTopicSubscriptionResult) -> Unit)?,
    successStatus: HomeTopicSubscriptionStatus,
    subscribed: Boolean
) {
    // Overwrites any appid the caller set, before serialization.
    msgSettingBean.appid = "YOUR_APP_ID"
    val msgJson = GsonUtils.toJson2(msgSettingBean)
    LogUtils.log("=======json====$msgJson")
    val response = AppManager.saveMsgSetting(msgJson)
    // Loading is hidden before branching, so both outcomes clear it.
    hideLoading()

    if (response.isSuccess) {
        response.data?.let {
            // Storing and tag refresh run only when data is non-null, but the event and callback
            // still fire without it.
            VzanSPUtils.saveMsgSetting(it)
            JPushNotificationUtils.setTags()
        }
        BusRegistry.post(MessageEvent(655368, null))
        callback?.invoke(
            HomeTopicSubscriptionResult(
                status = successStatus,
                isSubscribed = subscribed,
                message = response.msg.orEmpty()
            )
        )
    } else {
        // A null msg shows no toast, while the callback falls back to a fixed default message.
        response.msg?.let { ToastUtil.show(it) }
        callback?.invoke(
            HomeTopicSubscriptionResult(
                status = HomeTopicSubscriptionStatus.FAILED,
                message = response.msg ?: "订阅失败，请稍后重试"
            )
        )
    }
}
