/*
 * Sends the message settings to the server. On success it caches the returned settings, refreshes
 * push tags and posts a bus event. Otherwise it shows the server's message.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.vellevik.lib_base.utils.BusRegistry
import com.vellevik.lib_base.utils.GsonUtils
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.api.AppManager
import com.norvovia.utils.JPushNotificationUtils

internal suspend fun BaseWebViewViewModel.saveMsgSettingRequest(mMsgSettingBean: MsgSettingBean?) {
    // The fixed appid is set before serialisation so that it goes out in the JSON. A null bean is
    // left untouched.
    mMsgSettingBean?.appid = "xiaodandian"
    val json = GsonUtils.toJson2(mMsgSettingBean)
    LogUtils.log("=======json====$json")
    val response: BaseResponse<MsgSettingBean> = AppManager.saveMsgSetting(json)
    // Loading is dismissed as soon as the response arrives, before either branch runs.
    dismissLoading()
    if (response.isSuccess) {
        response.data?.let {
            VzanSPUtils.saveMsgSetting(it)
            JPushNotificationUtils.setTags()
        }
        // This event is posted on every success, even when response data is null and nothing was
        // cached.
        BusRegistry.post(
            MessageEvent(
                655368,
                null
            )
        )
    } else {
        // A null msg shows no toast.
        response.msg?.let { ToastUtil.m(it) }
    }
}
