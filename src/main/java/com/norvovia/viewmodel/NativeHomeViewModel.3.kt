package com.norvovia.viewmodel

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.norvovia.api.HomeManager
import com.norvovia.bean.InuseTemplateBean
import com.norvovia.bean.LiveRoomInfoBean
import com.norvovia.utils.DataStoreUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class NativeHomeViewModel : BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>() {

    companion object {
        private const val INDEX_TEMPLATE_CACHE_KEY = "index_template_data"
        private const val TYPE_LIVE_ROOM = "13"
        private const val TYPE_SHOP = "16"
        private const val TYPE_OPEN_LIVE = "31"
        private const val TYPE_SITE_INFO = "46"
        private const val TYPE_GENERALIZE = "49"
        private const val TYPE_POINTS_MALL = "51"
        private const val LIVE_ROOM_INDEX_TYPE = "8"
    }

    /**
     * Loads the home page's sub-data in parallel, applies the results to the UI state
     * and finally calls [syncPlaylist].
     */
    suspend fun loadSubData(bean: InuseTemplateBean?, forceRefresh: Boolean, previousState: LiveInfoUiState) {
        // When bean is null the parsed list is discarded and the templates already held in the
        // state are reused, so a missing bean keeps the current page instead of emptying it.
        val currentList = bean?.tempJson?.let(::parseTempJsonList).orEmpty().toMutableList()
        if (bean == null) {
            currentList.clear()
            currentList.addAll(stateFlow.value.tempJsonList)
        }

        // The coroutineScope returns only after every async child finishes. A failure in any child
        // cancels the others and is rethrown from here.
        coroutineScope {
            val liveRoomDeferred = async { fetchLiveRoomInfo() }
            val siteInfoDeferred = async { fetchSiteInfo() }
            val themeColorDeferred = async { fetchThemeColor() }
            val versionDeferred = async { fetchVersionName() }
            val userInfoDeferred = async { fetchUserInfo() }
            val generalizeDeferred = async { fetchGeneralizeRule() }
            val agentBindingDeferred = async { fetchAgentBindView() }

            // This runs on the calling coroutine while the seven fetches above run in parallel.
            // Its result is applied at once, so follow info can appear before the slower loads
            // finish.
            val storeResult = fetchUserSession()

            var isLiveRoomMatched = false
            var shopsDeferred: Deferred<Unit>? = null
            var rewardDeferred: Deferred<Unit>? = null
            var hasLiveRoomTemplate = false
            var liveRoomInfoBean: LiveRoomInfoBean?

            val followInfoFromStore = storeResult.followInfoResultValue
            applyStateUpdate { state ->
                state.copy(
                    followInfo = if (followInfoFromStore.ready) followInfoFromStore.followInfoValue else state.followInfo,
                    isFollowInfoReady = followInfoFromStore.ready,
                    storeIsProtected = storeResult.isStoreIsProtectedState
                )
            }

            val templates = normalizeTemplates(currentList)
            val includesShop = templates.any { it.type == TYPE_SHOP }
            hasLiveRoomTemplate = templates.any { it.type == TYPE_LIVE_ROOM }
            val includesOpenLive = templates.any { it.type == TYPE_OPEN_LIVE }
            val includesSiteInfo = templates.any { it.type == TYPE_SITE_INFO }
            val includesGeneralizeTemplate = templates.any { it.type == TYPE_GENERALIZE }
            val includesPointsMall = templates.any { it.type == TYPE_POINTS_MALL }

            liveRoomInfoBean = liveRoomDeferred.await()
            if (includesOpenLive) {
                // If the fetch returned null, the live room info already held in the state is
                // checked. A null check result counts as not matched.
                val evaluationTarget = liveRoomInfoBean ?: stateFlow.value.liveRoomInfo
                isLiveRoomMatched = checkLiveRoom(evaluationTarget) ?: false
            }

            if (includesShop) {
                // This starts only after the live room await and then runs alongside the index
                // template request below.
                shopsDeferred = async { loadShopData(templates) }
            }
            if (includesPointsMall) {
                rewardDeferred = async { loadPointsMallData(templates) }
            }

            var indexTemplateRoot: JsonObject? = null
            if (hasLiveRoomTemplate) {
                try {
                    val zbId = readRoomId()
                    val params = HashMap<String, String>().apply {
                        this["zbId"] = zbId
                        this["askId"] = "0"
                        // indexType is sent only when openDecoration is true. A null or false
                        // value leaves the key out.
                        LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value?.mNavSetting?.openDecoration?.takeIf { it }?.let {
                            this["indexType"] = LIVE_ROOM_INDEX_TYPE
                        }
                    }
                    val result = HomeManager.fetchIndexTemplate(params)
                    // A dataBean that is not a JsonObject throws here and falls through to the
                    // cached copy below.
                    indexTemplateRoot = result.dataBean as JsonObject?
                    indexTemplateRoot?.let {
                        // The cache is written only after a successful fetch, so a failed request
                        // never overwrites the last good template.
                        DataStoreUtils.putString(INDEX_TEMPLATE_CACHE_KEY, it.toString())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Fall back to the last cached index template
                    indexTemplateRoot = DataStoreUtils.getString(INDEX_TEMPLATE_CACHE_KEY)?.let { cached ->
                        try {
                            JsonParser.parseString(cached).takeIf { element -> element.isJsonObject }?.asJsonObject
                        } catch (parseError: Exception) {
                            null
                        }
                    }
                }
            }

            if (includesGeneralizeTemplate) {
                saveTemplates(templates, bean?.tempJson)
            }

            indexTemplateRoot?.takeIf { hasLiveRoomTemplate }?.let {
                applyJsonConfig(templates, it)
                markTemplates(templates)
            }

            val siteInfoResult = siteInfoDeferred.await()
            if (includesSiteInfo) {
                val followInfoValue = if (followInfoFromStore.ready) {
                    followInfoFromStore.followInfoValue
                } else {
                    stateFlow.value.followInfo
                }
                syncFollowState(
                    templates,
                    previousState,
                    followInfoValue,
                    siteInfoResult ?: stateFlow.value.siteInfo
                )
            }

            val themeColor = themeColorDeferred.await()
            val versionName = versionDeferred.await()
            val userInfo = userInfoDeferred.await()

            // Every started fetch is awaited before the list is published, so isSubDataLoaded and
            // isHomeDataReady are set only after all of them complete.
            shopsDeferred?.await()
            rewardDeferred?.await()
            generalizeDeferred.await()
            agentBindingDeferred.await()

            replaceTemplates(currentList, templates)
            val siteInfoFromResult = siteInfoResult
            val liveRoomInfoFromResult = liveRoomInfoBean
            val themeColorFromResult = themeColor
            val versionNameFromResult = versionName
            val userInfoFromResult = userInfo
            // Any fetch that returned null keeps the earlier state value rather than clearing it.
            applyStateUpdate { state ->
                state.copy(
                    isFollowed = userInfo?.isFocus ?: state.isFollowedValue2,
                    isSubDataLoaded = true,
                    tempJsonList = currentList.toList(),
                    siteInfo = siteInfoFromResult ?: state.siteInfo,
                    liveRoomInfo = liveRoomInfoFromResult ?: state.liveRoomInfo,
                    themeColor = themeColorFromResult ?: state.themeColor,
                    versionName = versionNameFromResult ?: state.versionName,
                    followInfo = if (followInfoFromStore.ready) followInfoFromStore.followInfoValue else state.followInfo,
                    isFollowInfoReady = followInfoFromStore.ready,
                    storeIsProtected = storeResult.isStoreIsProtectedState,
                    isLiveRoomMatched = isLiveRoomMatched,
                    isHomeDataReady = true,
                    userInfo = userInfoFromResult ?: state.userInfo
                )
            }

            syncPlaylist()
        }
    }

}
