/*
 * Loads and saves the user's message and push settings through AppManager, keeping the copy cached
 * by VzanSPUtils in step with each successful response. Reads go through getMsgSettings, which
 * turns a launched request into a suspending result, and fetchMsgSettings starts that read without
 * waiting for it. The two saveMsgSetting overloads post either a full bean or only the live-stream
 * alert flag, hide the loading indicator when the request returns, and publish the resulting flag
 * on alertFlow. Failed responses show the server's message as a toast.
 */
package com.norvovia.viewmodel

import androidx.lifecycle.viewModelScope
import cn.jpush.android.api.JPushInterface
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.utils.GsonUtils
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.utils.JPushNotificationUtils
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

class PushSetViewModel : BaseViewModel() {
    /**
     * This flow has no replay, so a flag emitted while nothing is collecting is dropped, and the
     * UI must already be collecting when a save completes.
     */
    val alertFlow by lazy {
        MutableSharedFlow<Boolean>()
    }
    /**
     * The returned bean is discarded, so only the side effects of getMsgSettings remain: the cache
     * write or the error toast.
     */
    fun fetchMsgSettings() {
        viewModelScope.launch {
            getMsgSettings()
        }
    }

    // The request runs in viewModelScope; the caller is resumed with its data.
    suspend fun getMsgSettings(): MsgSettingBean? = suspendCancellableCoroutine { continuation ->
        viewModelScope.launch {
            val params = HashMap<String, String>().apply {
                put("appid", "YOUR_APP_ID")
            }
            // If the request throws, the caller is resumed with null, so it is not left suspended.
            val api = try { AppManager.getMsgSetting(params) } catch (e: Exception) { hideLoading(); continuation.resume(null); return@launch }
            hideLoading()
            if (api.isSuccess) {
                api.data?.let {
                    VzanSPUtils.saveMsgSetting(it)
                }
            } else {
                api.msg?.let {
                    ToastUtil.showToast(it)
                }
            }

            // This resumes with api.data even when the request fails, so null means either an
            // error or a successful response that carried no data.
            continuation.resume(api.data)
        }
    }


    /**
     * 保存消息设置
     */
    fun saveMsgSetting(data: MsgSettingBean?) {
        showLoading()
        viewModelScope.launch {
            // The bean is changed in place before it is serialized, so the caller's object still
            // holds the appid afterwards.
            data?.appid = "YOUR_APP_ID"
            val json = GsonUtils.toJson2(data)
            LogUtils.log("=======json====$json")
            val api = AppManager.saveMsgSetting(json)
            hideLoading()
            if (api.isSuccess) {
                api.data?.let {
                    VzanSPUtils.saveMsgSetting(it)
                    // Tags are refreshed only when the response includes data.
                    JPushNotificationUtils.setTags()
                }


                api.data?.let {
                    VzanSPUtils.saveMsgSetting(it)
                    // The emitted flag comes from the value the server saved, and anything other
                    // than "1" emits false.
                    if ("1" == it.liveStreamAlertEnable) {
                        alertFlow.emit(true)
                    } else {
                        alertFlow.emit(false)
                    }
                }

            } else {
                api.msg?.let {
                    ToastUtil.showToast(it)
                }

            }

        }
    }

    fun saveMsgSetting(liveStreamAlertEnable: String) {
        showLoading()
        viewModelScope.launch {
            val json = JSONObject().apply {
                put("appid", "YOUR_APP_ID")
                // The id is taken from the cached setting, and when nothing is cached only appid
                // and the flag are sent.
                VzanSPUtils.getMsgSetting()?.let {
                    it.id?.let { id ->
                        put("id", id)
                    }
                }
                put("liveStreamAlertEnable", liveStreamAlertEnable)
            }
            val api = AppManager.saveMsgSetting(json.toString())
            hideLoading()
            if (api.isSuccess) {
                LogUtils.log("============推送停止===" + JPushInterface.isPushStopped(AppContextHolder2.getContext()))
                api.data?.let {
                    VzanSPUtils.saveMsgSetting(it)
                }
                // The flag emitted here is the requested value, not api.data, so it is emitted
                // even when the response carries no data.
                if ("1" == liveStreamAlertEnable) {
                    alertFlow.emit(true)
                } else {
                    alertFlow.emit(false)
                }
            } else {
                api.msg?.let {
                    ToastUtil.showToast(it)
                }
            }

        }
    }

}
