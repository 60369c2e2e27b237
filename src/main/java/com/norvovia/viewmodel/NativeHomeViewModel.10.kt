package com.norvovia.viewmodel

import android.app.Activity
import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.api.HomeManager
import com.norvovia.bean.FollowInfoBean
import com.norvovia.controller.ScanController
import com.norvovia.utils.NativePageVisitManager
import com.norvovia.utils.NativeVisitPage

// This file shows part of the NativeHomeViewModel class: intent handling, the agent bind
// view flow and the start of a scan. Members it uses that are declared elsewhere in the class:
//   fun applyDataBean(bean: DataBean, state: LiveInfoUiState): LiveInfoUiState
//   fun clearNeedRefresh(state: LiveInfoUiState): LiveInfoUiState
//   fun incrementPage(state: LiveInfoUiState): LiveInfoUiState
//   fun clearRetryState(state: LiveInfoUiState): LiveInfoUiState
//   fun clearLoadingState(state: LiveInfoUiState): LiveInfoUiState
//   fun applyResultState(result: UserAgentStoreLoadResult, state: LiveInfoUiState): LiveInfoUiState
//   fun setReadyState(state: LiveInfoUiState): LiveInfoUiState
//   fun clearFlagB(state: LiveInfoUiState): LiveInfoUiState
//   fun setFlagSeven(state: LiveInfoUiState): LiveInfoUiState
//   fun clearFlagC(state: LiveInfoUiState): LiveInfoUiState
//   fun clearFlagD(state: LiveInfoUiState): LiveInfoUiState
//   suspend fun loadStoreProtection(): UserAgentStoreLoadResult
//   suspend fun checkPointsProduct(activityId: Int)
//   suspend fun checkTodayCookie(zbId: String): Boolean
//   suspend fun bindAgent(agentId: String)
//   val zbId: String
//   suspend fun refreshMemberStatusForTab()
//   suspend fun toggleFollow()
//   fun updateMemberTemplateState()
//   suspend fun loadLiveInfo(refresh: Boolean)
class NativeHomeViewModel(
) : BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>() {

    /**
     * Shows the agent bind popup only with a type "55" layer that has data, no existing follow id,
     * and forced binding or a matching show frequency.
     */
    suspend fun handleAgentBindView() {
        val dataBeanList = stateFlow.value.tempJsonList
        val layerBean = dataBeanList.find { it.type == "55" } ?: return
        val layerData = layerBean.data ?: return
        val zbId = this.zbId
        val requestParams = HashMap<String, String>().apply {
            this["zbId"] = zbId
        }

        try {
            val response = HomeManager.getFollowInfo(requestParams)

            // A failed response shows the server message, or a fixed text when msg is null, and no
            // popup follows.
            if (!response.isSuccess) {
                ToastUtil.show(response.msg ?: "customer/getFollowInfo：请求异常")
                return
            }

            val followInfoBean = response.dataBean as FollowInfoBean?
            val followId = followInfoBean?.followId
            // A followId of "0" counts as no agent, like null; only another id suppresses the
            // popup.
            if (followId != null && followId != "0") {
                //如果代理id存在  不弹出弹窗
                LogUtils.debug("============代理绑定弹窗显示逻辑====22222=====")
                return
            }
            LogUtils.debug("============代理绑定弹窗显示逻辑====33333=====$response")
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.debug("=======${e}")
            return
        }

        LogUtils.debug("============代理绑定弹窗显示逻辑====11111=====")
        val showFrequency = layerData.showSet?.showFrequency
        val forceBind: Boolean = layerData.bindRuleSet?.forceBind == 1
        // forceBind == 1 short-circuits the frequency check, so checkTodayCookie is not called for
        // forced binds. "every" always shows, "day" defers to checkTodayCookie, and any other or
        // null frequency shows only when forced.
        val shouldShow = forceBind || when (showFrequency) {
            "every" -> true
            "day" -> checkTodayCookie(zbId)
            else -> {
                false
            }
        }
        LogUtils.debug("============代理绑定弹窗显示逻辑====zbidzbidzbidzbid===44444==$layerData")
        // State changes only when the popup should show.
        if (shouldShow) {
            reduce {
                applyDataBean(layerData, this)
            }
        }
    }

    override suspend fun handleIntent(intent: ScanIntent) {
        when (intent) {
            is ScanIntent.VisitVisibilityChanged -> {
                NativePageVisitManager.setPageVisible(NativeVisitPage.HOME, intent.visible)
            }

            is ScanIntent.LoadLiveInfo -> {
                loadLiveInfo()
            }

            is ScanIntent.RefreshLiveInfo -> {
                // The refresh flag is cleared before loading, so it stays cleared even if the load
                // fails.
                reduce {
                    clearNeedRefresh(this)
                }
                // incrementPage runs only if loadLiveInfo(true) returns normally, while
                // clearRetryState in finally runs even when it throws.
                try {
                    loadLiveInfo(true)
                    reduce {
                        incrementPage(this)
                    }
                } finally {
                    reduce {
                        clearRetryState(this)
                    }
                }
            }

            is ScanIntent.UpdateMemberTemplate -> updateMemberTemplateState()
            is ScanIntent.RefreshMemberStatus -> refreshMemberStatusForTab()
            is ScanIntent.ToggleFollow -> toggleFollow()
            is ScanIntent.HandleAgentBindView -> handleAgentBindView()
            is ScanIntent.ScanButtonClick -> emitEvent(SettingsIntent.StartScan(intent.region))
            is ScanIntent.HandleScanResult -> startScan( intent.scanResult,intent.region, intent.activity)//根据扫码结果进行处理
            is ScanIntent.ClearLoading -> reduce {
                clearLoadingState(this)
            }

            is ScanIntent.LoadStoreProtection -> {
                val result = loadStoreProtection()
                reduce {
                    applyResultState(result, this)
                }
            }

            is ScanIntent.SetReady -> reduce { setReadyState(this) }
            is ScanIntent.ClearFlagBAndStartScan -> {
                // The flag is cleared before StartScan is emitted with region "0".
                reduce { clearFlagB(this) }
                emitEvent(SettingsIntent.StartScan("0"))
            }

            is ScanIntent.SetFlagSeven -> reduce { setFlagSeven(this) }
            is ScanIntent.ClearFlagC -> reduce { clearFlagC(this) }
            is ScanIntent.ClearFlagD -> reduce { clearFlagD(this) }
            is ScanIntent.BindAgentById -> bindAgent(intent.agentId)
            is ScanIntent.CheckPointsProduct -> checkPointsProduct(intent.activityId)
        }
    }

    suspend fun startScan(scanResult: String,region: String, activity: Activity) {
        ScanController.handleScan(scanResult, region, zbId, activity)
    }

}
