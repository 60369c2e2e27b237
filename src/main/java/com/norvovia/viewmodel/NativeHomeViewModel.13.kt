package com.norvovia.viewmodel

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.norvovia.api.HomeManager
import com.norvovia.bean.SiteInfoModuleBean
import com.norvovia.bean.TempJsonBean
import com.norvovia.bean.TopicBean
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.SiteInfoDataStore

/**
 * Components are refreshed in place by index, so callers must pass the same list they render from.
 */
class NativeHomeViewModel : BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>() {

    /**
     * Any exception stops the pass and is only printed. Components already replaced before it keep
     * their new values, and the rest stay as cached.
     */
    suspend fun loadIndexTemplateDataPv(list: MutableList<TempJsonBean>) {

        try {
            val params = HashMap<String, String>()
            params["zbId"] = zbId
            params["askId"] = "0"
            val state = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
            // indexType "8" is sent only when decoration is switched on. Otherwise the parameter
            // is left out entirely.
            if (state?.mNavSetting?.openDecoration == true) {
                params["indexType"] = "8"
            }

            val response = HomeManager.getIndexTemplateDataPv(params)

            if (response.isSuccess) {
                val dataObj = response.dataBean
                // A failed response or missing data leaves every component untouched.
                if (dataObj != null) {
                    list.forEachIndexed { index, item ->
                        // Only topic components (type "13") are updated
                        if (item.type == "13") {
                            val topicId = item.id
                            if (topicId != null) {

                                // Remote content for this component id
                                val remoteElement = dataObj.get(topicId)
                                // Components with no matching object in the response are skipped.
                                if (remoteElement != null && remoteElement.isJsonObject) {
                                    val remoteJson = remoteElement.asJsonObject
                                    var remoteList: JsonArray? = null
                                    val dataElement = remoteJson.get("data")

                                    if (dataElement != null) {
                                        if (dataElement.isJsonArray) {
                                            remoteList = dataElement.asJsonArray
                                        }
                                    }

                                    if (remoteList != null) {
                                        // Remote topics keyed by their id
                                        val remoteDataDict = mutableMapOf<String, TopicBean>()

                                        for (i in 0 until remoteList.size()) {
                                            val element = remoteList.get(i)

                                            if (element != null && element.isJsonObject) {
                                                val itemJson = element.asJsonObject

                                                // The id may come as "id" or "Id"
                                                val idElem = itemJson.get("id")
                                                // "Id" is read only when "id" is absent or JSON
                                                // null. If two remote topics share an id, the later
                                                // one wins.
                                                val idValue = (if (idElem != null && !idElem.isJsonNull) idElem.asString else null) ?: itemJson.get("Id").let { idElem2 -> if (idElem2 != null && !idElem2.isJsonNull) idElem2.asString else null }
                                                if (idValue != null) {
                                                    // A topic that Gson cannot parse is dropped on its
                                                    // own, so it does not abort the other topics.
                                                    val topicBean = try {
                                                        Gson().fromJson(itemJson, TopicBean::class.java)
                                                    } catch (e: Exception) { null }
                                                    if (topicBean != null) {
                                                        remoteDataDict[idValue] = topicBean
                                                    }
                                                }
                                            }
                                        }

                                        // With no usable remote topics, the component is not
                                        // copied at all.
                                        if (remoteDataDict.isNotEmpty()) {
                                            val safeData = item.data
                                            val safeTopics = safeData?.topicList

                                            if (safeData != null && safeTopics != null) {
                                                // Copy status and pv from the matching remote topic
                                                val updatedTopics = safeTopics.map { cacheListObj ->
                                                    val cacheId = cacheListObj.id
                                                    val remoteTopicBean = if (cacheId != null) remoteDataDict[cacheId] else null
                                                    if (remoteTopicBean != null) {
                                                        // Only status, isPv and pv come from the server.
                                                        // Every other cached field is kept as it was.
                                                        cacheListObj.copy(
                                                            status = remoteTopicBean.status,
                                                            isPv = remoteTopicBean.isPv,
                                                            pv = remoteTopicBean.pv
                                                        )
                                                    } else {
                                                        cacheListObj
                                                    }
                                                }

                                                // Replace the component with the updated copy
                                                list[index] = item.copy(
                                                    data = safeData.copy(
                                                        topicList = updatedTopics
                                                    )
                                                )
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    suspend fun loadLiveInfo(sY:Boolean){
        // This state is captured before the template fetch, so loadSubData sees the state as it
        // was before any refresh.
        val currentState = stateFlow.value
        // Fetch the template in use
        val inuseTemplate =fetchAndRefreshTemplate()

        showLoading()
        // This reads the live state, not the earlier snapshot. The custom flag is cleared only
        // while content is not yet ready.
        if(!stateFlow.value.isContentReadyValue2){
            updateState {
              clearCustomFlag(this)
            }
        }
        loadSubData(inuseTemplate,sY,currentState)
    }

    suspend fun loadLiveInfoComponent(): SiteInfoModuleBean? {
        var local = stateFlow.value.siteInfo
        try {
            val response = getSiteInfoModule()
            // Only a changed remote value is saved and returned
            if(response.isSuccess){
                val cloud = response.dataBean
                if(cloud == null) return null
                // When the remote value equals the local one, null is returned and nothing is
                // saved. Callers therefore treat null as "no change", the same as a failure.
                if(cloud.equals(local)) {
                    return null
                }
                local = cloud
                SiteInfoDataStore.saveSiteInfo(local)
                return local
            }else{
                return null
            }
        }catch (e:Exception){
            e.printStackTrace()
            return null
        }

    }
}
