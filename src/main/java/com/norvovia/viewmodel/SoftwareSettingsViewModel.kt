/*
 * Reports an account change by sending the stored encryId to AppManager.accountChanged. On success
 * it caches the returned nickname and avatar URL and emits true on eventFlow. Loading is hidden on
 * both the exception path and the normal path.
 */
package com.norvovia.viewmodel

import androidx.lifecycle.viewModelScope
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.utils.SPUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class SoftwareSettingsViewModel : BaseViewModel() {
    val eventFlow: MutableSharedFlow<Boolean> by lazy {
        createEventFlow()
    }

    private fun createEventFlow(): MutableSharedFlow<Boolean> {
        // With no replay and no extra buffer, emit waits for active collectors and drops the event
        // when none are subscribed, so the UI must already be collecting when accountChanged
        // finishes.
        return MutableSharedFlow(replay = 0, extraBufferCapacity = 0)
    }

    fun accountChanged() {
        showLoading()
        viewModelScope.launch {
            val map = HashMap<String, String>()
            map["cookieVal"] = VzanSPUtils.getEncryId()
            // Any exception hides loading and ends the coroutine, with no caching and no event.
            val response = try {
                AppManager.accountChanged(map)
            } catch (e: Exception) {
                hideLoading()
                return@launch
            }
            hideLoading()
            if (response.isSuccess) {
                val cookieBean = response.dataObj
                // Cache the refreshed nickname and avatar locally
                cookieBean?.run {
                    SPUtils.putString(
                        "vz_nickname",
                        cookieBean.nickname
                    )
                    SPUtils.putString(
                        "vz_headimgurl",
                        cookieBean.headimgurl
                    )
                }
                eventFlow.emit(true)
            }
        }
    }
}
