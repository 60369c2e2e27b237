/*
 * Binds the current zbId to a follow target through HomeManager, reporting each outcome as a toast
 * effect and reloading live info after a successful bind. The isBinding flag in UI state keeps a
 * second bind from starting while one is in progress. The template helper copies state with fixed
 * binding and settings flags plus paging values.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.norvovia.api.HomeManager
import com.norvovia.bean.InuseTemplateBean

class NativeHomeViewModel : BaseMviViewModel<NativeHomeState, NativeHomeIntent, NativeHomeEffect>() {

    // Fills the state with the chosen template, its list and the paging parameters.
    private fun NativeHomeState.withTemplate(
        bean: InuseTemplateBean,
        list: List<InuseTemplateBean>,
        currentPage: Int,
        type: String,
        op: String,
        pageSize: Int
    ): NativeHomeState {
        // A null title becomes an empty string, and the boolean flags are set the same way for
        // every template.
        return copy(
            liveTitle = bean.title ?: "",
            isBindAgent = true,
            isScanEnabled = true,
            isSettingItem = false,
            isSettingEnabled = true,
            inuseTemplate = bean,
            templateList = list,
            zbId = getZbId(),
            currentPage = currentPage,
            type = type,
            op = op,
            pageSize = pageSize
        )
    }

    suspend fun bindAgentById(followId: String) {
        // A bind request is already running.
        if (uiState().value.isBinding) {
            return
        }
        val zbId = getZbId()
        val map = HashMap<String, String>()
        map["zbId"] = zbId
        map["followId"] = followId
        // The state is marked before the network call so the isBinding check can reject
        // overlapping calls, and the finally block runs markBindFinished on success, failure and
        // exception alike.
        updateState { markBindStarted(this) }
        try {
            val response = HomeManager.bindAgent(map)
            if (response.isSuccess) {
                updateState { markBindSucceeded(this) }
                sendEffect(NativeHomeEffect.ShowToast("\u7ed1\u5b9a\u6210\u529f"))
                // Live info is reloaded only after a successful bind.
                loadLiveInfo(true)
            } else {
                // A null server message falls back to fixed text.
                sendEffect(NativeHomeEffect.ShowToast(response.msg ?: "\u7ed1\u5b9a\u5931\u8d25"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            sendEffect(
                NativeHomeEffect.ShowToast(
                    e.message ?: "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                )
            )
        } finally {
            updateState { markBindFinished(this) }
        }
    }
}
