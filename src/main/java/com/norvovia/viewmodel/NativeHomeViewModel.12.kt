package com.norvovia.viewmodel

import androidx.compose.runtime.internal.StabilityInferred

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.api.HomeManager
import com.norvovia.bean.DataBean
import com.norvovia.bean.TempJsonBean
import com.norvovia.bean.TopicBean
import com.norvovia.utils.DataStoreUtils

import java.util.concurrent.CancellationException

@StabilityInferred(parameters = 0)
class NativeHomeViewModel : BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>() {

    suspend fun loadFollowInfo(): FollowInfoLoadResult {
        val params = hashMapOf<String, String>()
        params["zbId"] = getZbId()
        try {
            val response = HomeManager.getFollowInfo(params)
            if (response.isSuccess) {
                val result = response.dataBean
                // Cached under "home_follow_info" only on success; failures leave the previous
                // cached value in place.
                DataStoreUtils.putObject("home_follow_info", result)
                return FollowInfoLoadResult(isSuccess = true, followInfo = result)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic catch below and
            // reported as a load failure.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.log("loadFollowInfo error: $e")
        }
        return FollowInfoLoadResult(isSuccess = false, followInfo = null)
    }

    suspend fun loadGeneralizeRule() {
        val zbId = getZbId()
        // A blank zbId skips the request entirely, leaving the state unchanged.
        if (zbId.isBlank()) {
            return
        }
        val params = hashMapOf<String, String>()
        params["zbid"] = zbId
        try {
            val response = HomeManager.getGeneralizeRule(params)
            if (response.isSuccess) {
                val dataBean = response.dataBean
                if (dataBean != null) {
                    updateState { applyGeneralizeRule(dataBean, this) }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun loadIndexTemplateData(
        modules: MutableList<TempJsonBean>,
        jsonObject: JsonObject
    ) {
        try {
            val zbId = getZbId()
            var i = 0
            // Index loop because matching entries are replaced in place with modules[i] = ...; the
            // list size never changes.
            while (i < modules.size) {
                val module = modules[i]
                if (module.type != "13") {
                    i++
                    continue
                }
                val templateId = module.id ?: run {
                    i++
                    continue
                }
                val element = jsonObject.get(templateId)
                if (element == null || !element.isJsonObject) {
                    i++
                    continue
                }
                val templateJson = element.asJsonObject
                // A JSON null "type" counts as absent; a non-numeric value makes asInt throw, and
                // the outer catch then stops all remaining modules.
                val templateType = templateJson.get("type")?.takeIf { !it.isJsonNull }?.asInt
                if (templateType != 13) {
                    i++
                    continue
                }
                val dataObj = templateJson.get("data") ?: run {
                    i++
                    continue
                }
                // "data" is accepted either as a topic array or as an object wrapping one under
                // "data"; any other shape or a parse error yields an empty list, and that module
                // is left unchanged.
                val topicBeans: List<TopicBean> = try {
                    when {
                        dataObj.isJsonArray -> {
                            Gson().fromJson(dataObj, object : TypeToken<List<TopicBean>>() {}.type)
                        }
                        dataObj.isJsonObject -> {
                            val inner = dataObj.asJsonObject.get("data")
                            if (inner != null && inner.isJsonArray) {
                                Gson().fromJson(inner, object : TypeToken<List<TopicBean>>() {}.type)
                            } else emptyList()
                        }
                        else -> emptyList()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    emptyList()
                }
                LogUtils.log("======loadIndexTemplateData=====" + module.name + "===" + topicBeans.size + "==" + module)
                if (topicBeans.isEmpty()) {
                    i++
                    continue
                }
                val attach = module.data?.attach
                // Keep only the topics that the module's rule allows to be shown
                val topicShowRuleList = filterTopicsByRule(attach, topicBeans, zbId)
                LogUtils.log("======loadIndexTemplateData==topicShowRuleList=222==" + module.data?.title + "====" + topicShowRuleList)
                val newData = module.data?.copy(topicShowRuleList = topicBeans)
                    ?: DataBean(topicShowRuleList = topicBeans)
                // The stored list is the filtered result, not the full topicBeans.
                newData.topicShowRuleList = topicShowRuleList
                modules[i] = module.copy(data = newData)
                LogUtils.log("======loadIndexTemplateData==222===" + module.name + "===" + topicShowRuleList.size + "==" + newData)
                i++
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
