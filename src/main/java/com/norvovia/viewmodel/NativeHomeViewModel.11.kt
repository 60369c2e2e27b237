package com.norvovia.viewmodel

import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.HomeManager
import com.norvovia.bean.CombinationCardBean
import com.norvovia.bean.FollowInfoBean
import com.norvovia.bean.SiteInfoModuleBean
import com.norvovia.bean.TempJsonBean
import com.norvovia.bean.TopicBean
import com.norvovia.components.fetchExclusiveLiveData
import com.norvovia.components.toRoleType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class NativeHomeViewModel(
) : BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>() {

    fun updateMemberTemplateState() {
        val state = stateFlow.value
        if (state.liveRoomInfo?.isMemberShipLevel == true) {
            if (state.tempJsonList.any { it.type == "31" }) {
                updateState { clearFlagE(this) }
            }
        }
    }

    suspend fun loadAgentShowRuleList(list: List<TopicBean>, zbId: String): List<String> {
        val followInfo = stateFlow.value.followInfo
        if (followInfo?.agentId.isNullOrBlank()) return emptyList()
        val tpIdList = list.filter { it.types == 5 }.mapNotNull { it.id }
        if (tpIdList.isEmpty()) return emptyList()
        val tpIds = tpIdList.joinToString(",")
        try {
            val map = HashMap<String, String>()
            map["agentId"] = followInfo!!.agentId!!
            map["zbId"] = zbId
            map["tpIds"] = tpIds
            val response = HomeManager.getAgentShowRuleList(map)
            if (response.isSuccess) {
                response.dataBean?.let { return it }
            }
        } catch (e: Exception) {
            // On request failure every agent topic stays visible
            return tpIdList
        }
        return emptyList()
    }

    suspend fun loadCategoryVisibleTpIds(list: List<TopicBean>, zbId: String): List<String> {
        val tpIdList = list.mapNotNull { it.id }
        if (tpIdList.isEmpty()) return emptyList()
        val tpIds = tpIdList.joinToString(",")
        val userId = VzanSPUtils.getUserId()
        return try {
            val map = HashMap<String, String>()
            map["userId"] = userId
            map["zbId"] = zbId
            map["tpIds"] = tpIds
            val response = HomeManager.getCategoryVisibleTpIds(map)
            if (response.isSuccess) {
                response.dataBean ?: tpIdList
            } else {
                tpIdList
            }
        } catch (e: Exception) {
            // On request failure every topic stays visible
            tpIdList
        }
    }

    suspend fun loadCombinationData(list: List<TempJsonBean>, tempJson: String?) {
        try {
            val zbid = zbId
            val json = tempJson ?: stateFlow.value.inuseTemplateBean?.tempJson ?: return
            val combinationDataMap = withContext(Dispatchers.IO) {
                fetchCombinationDataMap(json)
            }
            if (combinationDataMap.isEmpty()) return
            // Combination cards already configured locally, keyed by component id
            val localCombinationMap = LinkedHashMap<String, List<CombinationCardBean>>()
            for (bean in list) {
                if (bean.type == "49" && bean.id != null) {
                    if (!bean.data?.combinationList.isNullOrEmpty()) {
                        localCombinationMap[bean.id] = bean.data!!.combinationList!!
                    }
                }
            }
            coroutineScope {
                applyCombinationData(list, combinationDataMap, localCombinationMap, zbid)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("loadCombinationData error: $e")
        }
    }

    suspend fun loadExclusiveLiveData(
        tempJsonList: List<TempJsonBean>,
        currentState: LiveInfoUiState,
        followInfo: FollowInfoBean?,
        siteInfo: SiteInfoModuleBean?
    ) {
        val zbid = zbId
        if (zbid.isBlank()) return
        val sameContext = currentState.zbid == zbid &&
                currentState.inuseTemplateBean?.id == stateFlow.value.inuseTemplateBean?.id &&
                currentState.followInfo?.agentId == followInfo?.agentId &&
                currentState.siteInfo?.roleId == siteInfo?.roleId
        fetchExclusiveLiveData(
            tempJsonList,
            zbid,
            followInfo?.agentId,
            toRoleType(siteInfo?.roleId),
            currentState.tempJsonList.copyTempJsonBeans(),
            sameContext,
            { logAgentTpError(it) },
            { }
        )
    }
}
