/*
 * Drives the native home page: it shows cached data first, then fetches the template in use, loads
 * each component's remote data and writes the results into UI state and local storage.
 * loadLiveInfo is the main path. fetchAndRefreshTemplate applies a changed template, and
 * loadSubData then runs the page requests in parallel and flattens the component list. Per-type
 * loaders replace components in that list by index, the results are folded back by id, and one
 * final state is reduced. saveDataToCache then persists that state for preloadCacheIfExists to
 * read on the next start. handleIntent maps each ScanIntent to a load, a follow, bind or scan
 * action, or a small reducer from the companion object, and SettingsIntent values go out as
 * one-off events.
 */
package com.norvovia.viewmodel

import android.app.Activity
import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.norvovia.api.HomeManager
import com.norvovia.bean.AttrValBean
import com.norvovia.bean.CombinationCardBean
import com.norvovia.bean.DataBean
import com.norvovia.bean.FollowInfoBean
import com.norvovia.bean.InuseTemplateBean
import com.norvovia.bean.LiveRoomInfoBean
import com.norvovia.bean.MemberInfoBean
import com.norvovia.bean.NativeUserInfoBean
import com.norvovia.bean.ShopBean
import com.norvovia.bean.SiteAttributeValueCacheBean
import com.norvovia.bean.SiteInfoBean
import com.norvovia.bean.SiteInfoModuleBean
import com.norvovia.bean.StoreSettingBean
import com.norvovia.bean.TempJsonBean
import com.norvovia.bean.TopicBean
import com.norvovia.components.fetchExclusiveLiveData
import com.norvovia.components.toRoleType
import com.norvovia.controller.ScanController
import com.norvovia.utils.AppDataCenter
import com.norvovia.utils.DataStoreUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.NativePageVisitManager
import com.norvovia.utils.NativeVisitPage
import com.norvovia.utils.SiteInfoDataStore
import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Holds the rendered component list as JSON, written by saveDataToCache and preferred by
 * preloadCacheIfExists over the template's own tempJson because it already carries loaded
 * sub-data.
 */
private const val KEY_HOME_TEMP_LIST = "home_temp_json_list"

/**
 * Written both by loadVersionName, only when the version changed, and by saveDataToCache; read
 * back by preloadCacheIfExists.
 */
private const val KEY_HOME_VERSION = "home_version_name"

/**
 * Written by loadFollowInfo after each successful request and by saveDataToCache when followInfo
 * is not null.
 */
private const val KEY_HOME_FOLLOW_INFO = "home_follow_info"

/**
 * Written unconditionally by loadUserAgentStore and saveDataToCache, so a failed store-setting
 * request stores false here.
 */
private const val KEY_HOME_STORE_PROTECTED = "home_store_is_protected"

/**
 * Written by saveDataToCache and after a successful toggleFollow, so the cached follow flag
 * matches what the page last showed.
 */
private const val KEY_HOME_USER_INFO = "home_native_user_info"

/**
 * Written only by fetchAndRefreshTemplate when the fetched template differs; preloadCacheIfExists
 * shows nothing from the cache unless this key holds a template.
 */
private const val KEY_INUSE_TEMPLATE = "inuse_template_bean"

/**
 * The native home page: loads the template in use and its components, and handles the page's
 * intents. Components are refreshed in place by index, so callers must pass the same list they
 * render from.
 */
@StabilityInferred(parameters = 0)
class NativeHomeViewModel : BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>() {

    companion object {
        /**
         * DataStore key for the last index template JSON that loadSubData fetched; it is read back
         * only when that request throws.
         */
        private const val INDEX_TEMPLATE_CACHE_KEY = "index_template_data"
        /**
         * Component type codes compared against TempJsonBean.type; loadSubData checks each one
         * over the flattened list, so nested components also count.
         */
        private const val TYPE_LIVE_ROOM = "13"
        private const val TYPE_SHOP = "16"
        private const val TYPE_OPEN_LIVE = "31"
        private const val TYPE_SITE_INFO = "46"
        private const val TYPE_GENERALIZE = "49"
        private const val TYPE_POINTS_MALL = "51"
        /**
         * Sent as indexType by fetchInuseTemplate, the index-template request and
         * getIndexTemplateDataPv, only when the live room's nav setting has openDecoration
         * enabled, so all three requests address the same index.
         */
        private const val LIVE_ROOM_INDEX_TYPE = "8"

        // 类型 "53" 的组件在 data.list 的每个子项里还嵌套了一组模板，这里递归平铺到 out 中
        private fun collectTemplates(out: MutableList<com.norvovia.bean.TempJsonBean>, bean: com.norvovia.bean.TempJsonBean) {
            // The parent is added before its children, so the output is in preorder: for [A("53"
            // with children B, C), D] the result is [A, B, C, D].
            out.add(bean)
            if (bean.type == "53") {
                bean.data?.list?.orEmpty()?.forEach { subgroup ->
                    subgroup.list.orEmpty().forEach { collectTemplates(out, it) }
                }
            }
        }

        // 优先取 map 中同 id 的模板，类型 "53" 的组件再递归替换其子项中的模板
        private fun resolveTemplate(map: Map<String, com.norvovia.bean.TempJsonBean>, bean: com.norvovia.bean.TempJsonBean): com.norvovia.bean.TempJsonBean {
            // A bean with a null id, or an id missing from the map, is kept as is; otherwise the
            // updated bean with the same id replaces it wholesale.
            val current = bean.id?.let(map::get) ?: bean
            val data = current.data
            if (current.type != "53" || data == null) {
                return current
            }
            // Each subgroup is copied with its resolved children, so nested components changed in
            // the flat list reach the tree even though the parent itself was not replaced.
            val nested = data.list.orEmpty().map { subgroup ->
                subgroup.copy(list = subgroup.list.orEmpty().map { nestedBean -> resolveTemplate(map, nestedBean) })
            }
            return current.copy(data = data.copy(list = nested))
        }

        /**
         * Stores the layer component's data for the bind view and shows it; handleAgentBindView
         * calls this only after its frequency checks pass.
         */
        private fun applyDataBean(bean: DataBean, state: LiveInfoUiState): LiveInfoUiState =
            state.copy(agentBindViewData = bean, showAgentBindView = true)

        private fun applyUserInfo(present: Boolean, bean: NativeUserInfoBean?, state: LiveInfoUiState): LiveInfoUiState =
            state.copy(mNativeUserInfoBean = bean, hasUserInfo = present)

        private fun applyGeneralizeRule(bean: com.norvovia.bean.GeneralizeruleBean, state: LiveInfoUiState): LiveInfoUiState =
            state.copy(generalizeRule = bean)

        /**
         * Keeps the old followInfo when the follow request failed, but still sets
         * isFollowInfoReady to false, so the UI can tell stale follow data from fresh.
         */
        private fun applyResultState(result: UserAgentStoreLoadResult, state: LiveInfoUiState): LiveInfoUiState =
            state.copy(
                followInfo = if (result.followInfoResult.isReady) result.followInfoResult.followInfo else state.followInfo,
                isFollowInfoReady = result.followInfoResult.isReady,
                storeIsProtected = result.storeIsProtected
            )

        private fun setReadyState(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(isContentReady = true)

        private fun clearReadyState(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(isContentReady = false)

        private fun clearAccountState(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(showAgentBindView = false, memberPopupShown = false)

        private fun clearAccountOnline(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(showAgentBindView = false)

        // 页面未就绪时递增 pageVersion
        private fun updatePageStatus(ready: Boolean, state: LiveInfoUiState): LiveInfoUiState =
            state.copy(
                isPageReady = ready,
                needRefresh = true,
                pageVersion = if (ready) state.pageVersion else state.pageVersion + 1
            )

        private fun setDirectPlayerInit(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(isDirectPlayerInit = true)

        private fun setAppPageInit(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(isAppPageInit = true)

        private fun clearAppPageInit(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(isAppPageInit = false)

        private fun setLoginJumped(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(loginJumped = true)

        /**
         * Resets only loginJumped, the same change as clearLoginJumped; handleIntent calls this in
         * the finally step of every refresh.
         */
        private fun clearRetryState(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(loginJumped = false)

        private fun clearLoginJumped(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(loginJumped = false)

        /**
         * Marks the member popup as shown and resets loginJumped in the same step, so both change
         * in one state emission.
         */
        private fun markMemberPopupShown(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(loginJumped = false, memberPopupShown = true)

        private fun clearMemberPopupShown(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(memberPopupShown = false)

        private fun clearCustomFlag(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(needRefresh = false)

        /**
         * handleIntent bumps pageVersion after each completed refresh, so observers keyed on it
         * can tell one finished refresh from the next.
         */
        private fun incrementPage(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(pageVersion = state.pageVersion + 1)

        private fun clearLoadingState(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(isLoading = false, isRefreshing = false)

        // The bind action sheet (flag B), the bind-by-id popup (flag C) and the agent bind view
        // (flag D) of the agent bind flow.
        private fun clearFlagB(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(showBindActionSheet = false)

        /**
         * Opens the bind action sheet that clearFlagB closes.
         */
        private fun setFlagSeven(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(showBindActionSheet = true)

        private fun clearFlagC(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(showBindAgentIdPopup = false)

        private fun clearFlagD(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(showAgentBindView = false)

        private fun markBindStarted(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(isBindingAgentById = true)

        /**
         * Closes all three bind surfaces together after a successful bind; isBindingAgentById is
         * cleared separately by markBindFinished.
         */
        private fun markBindSucceeded(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(showAgentBindView = false, showBindActionSheet = false, showBindAgentIdPopup = false)

        private fun markBindFinished(state: LiveInfoUiState): LiveInfoUiState =
            state.copy(isBindingAgentById = false)

        /**
         * Every page background value is resolved by the caller, so the defaults live in
         * applyTemplate and preloadCacheIfExists, not here.
         */
        private fun applyTemplateState(
            state: LiveInfoUiState,
            bean: InuseTemplateBean,
            list: List<TempJsonBean>,
            pageBgType: Int,
            pageBgColor: String,
            pageBgImage: String,
            pageBgShowType: Int,
        ): LiveInfoUiState = state.copy(
            title = bean.title ?: "",
            inuseTemplateBean = bean,
            tempJsonList = list,
            pageBgType = pageBgType,
            pageBgColor = pageBgColor,
            pageBgImage = pageBgImage,
            pageBgShowType = pageBgShowType,
        )

        /**
         * Callback handed to fetchExclusiveLiveData; it passes the error's message to ToastUtil.m,
         * or a fixed fallback text when the message is null.
         */
        private fun logAgentTpError(error: Exception) {
            LogUtils.h("getAgentTp 请求失败：" + error)
            ToastUtil.m(error.message ?: "专属直播加载失败，请稍后重试")
        }
    }


    /**
     * Loads the home page's sub-data in parallel, applies the results to the UI state
     * and finally calls [syncPlaylist].
     */
    suspend fun loadSubData(bean: InuseTemplateBean?, forceRefresh: Boolean, previousState: LiveInfoUiState) {
        // A non-null bean without tempJson yields an empty list; only a null bean, meaning the
        // template fetch failed, falls back to the list already in state.
        val currentList = bean?.tempJson?.let(::parseTempJsonList).orEmpty().toMutableList()
        if (bean == null) {
            currentList.clear()
            currentList.addAll(stateFlow.value.tempJsonList)
        }

        // All requests run as children of this scope, so the method returns only after every async
        // below has finished.
        coroutineScope {
            // These seven requests start at once; each one catches its own errors and returns null
            // or Unit, so one failure does not cancel the others.
            val liveRoomDeferred = async { fetchLiveRoomInfo() }
            val siteInfoDeferred = async { loadLiveInfoComponent() }
            val themeColorDeferred = async { loadThemeColor() }
            val versionDeferred = async { loadVersionName() }
            val userInfoDeferred = async { loadUserInfo() }
            val generalizeDeferred = async { loadGeneralizeRule() }
            val agentBindingDeferred = async { handleAgentBindView() }

            // Awaited before anything else so the follow info is already in state when the shop,
            // topic and agent filters read stateFlow.value.followInfo.
            val storeResult = loadUserAgentStore()

            var isLiveRoomMatched = false
            var shopsDeferred: Deferred<Unit>? = null
            var rewardDeferred: Deferred<Unit>? = null
            var hasLiveRoomTemplate = false
            var liveRoomInfoBean: LiveRoomInfoBean?

            val followInfoFromStore = storeResult.followInfoResult
            // Applied early, before the component loaders start, because loadShopData,
            // filterByAgentProducts and loadAgentShowRuleList read followInfo from state rather
            // than from storeResult.
            reduce {
                val state = this
                state.copy(
                    followInfo = if (followInfoFromStore.isReady) followInfoFromStore.followInfo else state.followInfo,
                    isFollowInfoReady = followInfoFromStore.isReady,
                    storeIsProtected = storeResult.storeIsProtected
                )
            }

            // Works on a flattened list of the same bean objects; loaders replace entries by index
            // with copies, so currentList is not touched until updateTempBeans.
            val templates = copyTempJsonBeans(currentList).toMutableList()
            val includesShop = templates.any { it.type == TYPE_SHOP }
            hasLiveRoomTemplate = templates.any { it.type == TYPE_LIVE_ROOM }
            val includesOpenLive = templates.any { it.type == TYPE_OPEN_LIVE }
            val includesSiteInfo = templates.any { it.type == TYPE_SITE_INFO }
            val includesGeneralizeTemplate = templates.any { it.type == TYPE_GENERALIZE }
            val includesPointsMall = templates.any { it.type == TYPE_POINTS_MALL }

            // Awaited here because the membership check below needs the freshly loaded live room;
            // if it returned null the room in state is used instead.
            liveRoomInfoBean = liveRoomDeferred.await()
            // A null answer from checkCurrentUserMember, which means the request failed, counts as
            // not matched.
            if (includesOpenLive) {
                val evaluationTarget = liveRoomInfoBean ?: stateFlow.value.liveRoomInfo
                isLiveRoomMatched = checkCurrentUserMember(evaluationTarget) ?: false
            }

            // Shop and points-mall loading run in parallel with the index-template work below,
            // each writing to its own component indices in templates.
            if (includesShop) {
                shopsDeferred = async { loadShopData(templates) }
            }
            if (includesPointsMall) {
                rewardDeferred = async { loadPointsMallData(templates) }
            }

            var indexTemplateRoot: JsonObject? = null
            // The index template feeds only live-room topic components, so it is fetched only when
            // at least one such component exists.
            if (hasLiveRoomTemplate) {
                try {
                    val zbId = getZbId()
                    val params = HashMap<String, String>().apply {
                        this["zbId"] = zbId
                        this["askId"] = "0"
                        // Same indexType rule as fetchInuseTemplate, so the topic data matches the
                        // template shown.
                        LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value?.mNavSetting?.openDecoration?.takeIf { it }?.let {
                            this["indexType"] = LIVE_ROOM_INDEX_TYPE
                        }
                    }
                    val result = HomeManager.fetchIndexTemplate(params)
                    // A successful fetch replaces the cached copy, so the fallback below always
                    // holds the latest index template that loaded.
                    indexTemplateRoot = result.dataBean as JsonObject?
                    indexTemplateRoot?.let {
                        DataStoreUtils.putString(INDEX_TEMPLATE_CACHE_KEY, it.toString())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Fall back to the last cached index template
                    indexTemplateRoot = DataStoreUtils.getString(INDEX_TEMPLATE_CACHE_KEY)?.let { cached ->
                        try {
                            // A cache entry that fails to parse or is not a JSON object gives
                            // null, and the topic steps below are then skipped.
                            JsonParser.parseString(cached).takeIf { element -> element.isJsonObject }?.asJsonObject
                        } catch (parseError: Exception) {
                            null
                        }
                    }
                }
            }

            // Uses the tempJson of the freshly fetched template, or, when that is null, the one
            // stored in state.
            if (includesGeneralizeTemplate) {
                loadCombinationData(templates, bean?.tempJson)
            }

            // loadIndexTemplateData must finish before loadIndexTemplateDataPv, because the pv
            // step updates only topics that the first step put into topicList.
            indexTemplateRoot?.takeIf { hasLiveRoomTemplate }?.let {
                loadIndexTemplateData(templates, it)
                loadIndexTemplateDataPv(templates)
            }

            // A null site info means it is unchanged or the request failed, so the site info
            // already in state is passed on.
            val siteInfoResult = siteInfoDeferred.await()
            if (includesSiteInfo) {
                // Uses the same follow info that the early reduce put into state, so
                // loadExclusiveLiveData sees the same agent that the filters saw.
                val followInfoValue = if (followInfoFromStore.isReady) {
                    followInfoFromStore.followInfo
                } else {
                    stateFlow.value.followInfo
                }
                loadExclusiveLiveData(
                    templates,
                    previousState,
                    followInfoValue,
                    siteInfoResult ?: stateFlow.value.siteInfo
                )
            }

            // Each of these results is null when nothing changed or the request failed; the final
            // reduce then keeps the previous state value.
            val themeColor = themeColorDeferred.await()
            val versionName = versionDeferred.await()
            val userInfo = userInfoDeferred.await()

            // Components are merged only after every writer to templates has finished, so no index
            // is overwritten after the merge.
            shopsDeferred?.await()
            rewardDeferred?.await()
            generalizeDeferred.await()
            agentBindingDeferred.await()

            // Writes the updated flat beans back into the top-level list by id, including the
            // children nested inside type "53" groups.
            updateTempBeans(currentList, templates)
            val siteInfoFromResult = siteInfoResult
            val liveRoomInfoFromResult = liveRoomInfoBean
            val themeColorFromResult = themeColor
            val versionNameFromResult = versionName
            val userInfoFromResult = userInfo
            // One reduce publishes all sub-data together and sets isSubDataLoaded and
            // isHomeDataReady, so the page never shows a half-merged list.
            reduce {
                val state = this
                state.copy(
                    isFollowed = userInfo?.isFocus ?: state.isFollowed,
                    isSubDataLoaded = true,
                    tempJsonList = currentList.toList(),
                    siteInfo = siteInfoFromResult ?: state.siteInfo,
                    liveRoomInfo = liveRoomInfoFromResult ?: state.liveRoomInfo,
                    themeColor = themeColorFromResult ?: state.themeColor,
                    versionName = versionNameFromResult ?: state.versionName,
                    followInfo = if (followInfoFromStore.isReady) followInfoFromStore.followInfo else state.followInfo,
                    isFollowInfoReady = followInfoFromStore.isReady,
                    storeIsProtected = storeResult.storeIsProtected,
                    isLiveRoomMatched = isLiveRoomMatched,
                    isHomeDataReady = true,
                    mNativeUserInfoBean = userInfoFromResult ?: state.mNativeUserInfoBean
                )
            }

            // Runs after the final reduce because it reads everything to persist from
            // stateFlow.value.
            saveDataToCache()
        }
    }


    /**
     * Returns a colour only when it differs from the one in state and persists it at the same
     * time; null covers both no change and every failure.
     */
    suspend fun loadThemeColor(): String? {
        val oldColor = stateFlow.value.themeColor
        return try {
            val response = fetchSiteAttributeValue()
            if (!response.isSuccess) return null
            val dataBean: SiteAttributeValueCacheBean? = response.dataBean
            val newAttr = parseAttrColor(dataBean?.attrval)
            // With an old colour of "#ff0000" and a fetched "#ff0000", nothing is saved and null
            // is returned, so the caller keeps the state value.
            if (newAttr != null && newAttr != oldColor) {
                // Persist the new theme colour.
                SiteInfoDataStore.saveThemeColor(newAttr)
                return newAttr
            }
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Chooses the topic ids to show for a topic component from its attach JSON; blank rules, empty
     * topic lists and unknown rule values all give an empty list.
     */
    suspend fun filterTopicsByRule(ruleJson: String?, list: List<TopicBean>, sourceId: String): List<String> {
        if (ruleJson.isNullOrBlank()) return emptyList()
        if (list.isEmpty()) return emptyList()
        val showRule = try {
            // A missing or null showRule reads as 0; JSON that is not an object, or a non-numeric
            // value, throws and also falls back to 0.
            JsonParser.parseString(ruleJson).asJsonObject["showRule"]
                ?.takeIf { !it.isJsonNull }
                ?.asInt ?: 0
        } catch (e: Exception) { 0 }
        LogUtils.h("============showRule===$showRule")
        // For an attach of {"showRule":2}, the category branch below is taken; for {"showRule":3},
        // an empty list is returned here.
        if (showRule != 1 && showRule != 2) return emptyList()
        // showRule: 1=agent, 2=category
        return when (showRule) {
            1 -> loadAgentShowRuleList(list, sourceId)
            2 -> loadCategoryVisibleTpIds(list, sourceId)
            else -> emptyList()
        }
    }

    /**
     * Combines the store-protection flag with the follow info; neither part throws, and a failed
     * store request counts as not protected.
     */
    suspend fun loadUserAgentStore(): UserAgentStoreLoadResult {
        val params = hashMapOf<String, String>().apply {
            put("zbId", getZbId())
        }
        val isStoreProtected = try {
            HomeManager.getStoreSetting(params).let { response ->
                if (response.isSuccess) {
                    val settings: StoreSettingBean? = response.dataBean
                    // Only an explicit true from the server marks the store as protected; null
                    // settings or a null field count as false.
                    settings?.storeIsProtected == true
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.h("loadUserAgentStore getStoreSetting error: $e")
            false
        }

        // Runs after the store-setting request, not in parallel with it, so this method takes the
        // time of both requests together.
        val followInfo = loadFollowInfo()

        // Persisted here as well as in saveDataToCache, so the flag is cached even when
        // loadSubData is not the caller.
        DataStoreUtils.putBoolean(KEY_HOME_STORE_PROTECTED, isStoreProtected)
        return UserAgentStoreLoadResult(isStoreProtected, followInfo)
    }

    /**
     * Asks CheckMemberInfoByIds whether the current user is a member of the live room.
     * Only rooms with applyId 18 are checked; returns null when the request fails.
     */
    suspend fun checkCurrentUserMember(bean: LiveRoomInfoBean?): Boolean? {
        // Returns false, not null, when no check applies, so callers can tell that the user is not
        // a member from a request that failed.
        if (bean?.applyId != 18 ) return false
        val userId = AppDataCenter.userInfo.id
        if (userId.isNullOrBlank()) return false

        return try {
            val param = mapOf(
                "zbid" to getZbId(),
                "userIds" to listOf(userId)
            )
            HomeManager.checkMemberInfoByIds(param).let { resp ->
                if (resp.isSuccess) {
                    val list: List<MemberInfoBean>? = resp.dataBean
                    // Only the first entry is read, since only the current user's id is sent; a
                    // null or empty list means not a member.
                    list?.firstOrNull()?.isMember == true
                } else {
                    null
                }
            }
        } catch (e: CancellationException) {
            // don't swallow cancellation
            throw e
        } catch (e: Exception) {
            LogUtils.h("CheckMemberInfoByIds \u8bf7\u6c42\u5f02\u5e38\uff1a$e")
            null
        }
    }

    /**
     * Loads the user info of the live room via getUserInfo (liveId, fromType "index").
     */
    suspend fun loadUserInfo(): NativeUserInfoBean? {
        // Any failure gives null, and loadSubData then keeps the mNativeUserInfoBean already in
        // state.
        return try {
            val params = hashMapOf<String, String>().apply {
                put("liveId", getZbId())
                put("fromType", "index")
            }
            HomeManager.getUserInfo(params).let { response ->
                if (response.isSuccess) {
                    response.dataBean
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }


    /**
     * Never returns null; when no live room id is known, an empty string is returned and several
     * loaders treat a blank id as a reason to stop.
     */
    fun getZbId(): String {
        return LiveRoomsSwitchUtils.getZBId() ?: ""
    }

    /**
     * 查询积分商品状态后，拼接 H5 地址并通过 [SettingsIntent.OpenH5] 让 UI 层跳转。
     */
    suspend fun checkPointsProduct(pointId: Int) {
        // Each failure path emits a ShowToast event instead of throwing, so the caller never needs
        // its own error handling.
        val zbId = getZbId()
        val params = HashMap<String, String>().apply {
            put("zbId", zbId)
            put("id", pointId.toString())
        }
        try {
            val response = HomeManager.queryPointProductStatus(params)
            if (response.isSuccess.not()) {
                emitEvent(SettingsIntent.ShowToast(response.msg ?: "查询状态异常"))
                return
            }
            val siteInfo = stateFlow.value.siteInfo
            val baseUrl = siteInfo?.httpsDomainUrl
            if (baseUrl.isNullOrBlank()) {
                emitEvent(SettingsIntent.ShowToast("直播间信息异常"))
                return
            }
            // trimEnd keeps exactly one slash between the domain and the path when httpsDomainUrl
            // already ends with "/".
            val h5Url = "${baseUrl.trimEnd('/')}/live/m/memberPoints/product/$pointId?zbid=$zbId"
            emitEvent(SettingsIntent.OpenH5(h5Url))
        } catch (e: Exception) {
            e.printStackTrace()
            emitEvent(SettingsIntent.ShowToast("网络异常，请稍后重试"))
        }
    }

    /**
     * 加载最新版本号，只返回变化后的版本号；没有变化返回 null。
     */
    suspend fun loadVersionName(): String? {
        // The old version is read before the request, so a version that changed during the request
        // is still reported.
        val oldVersionName = stateFlow.value.versionName
        return try {
            val result = getSiteInfo()
            if (!result.isSuccess) return null

            val newVersionName = result.dataBean?.versionName
            if (newVersionName.isNullOrBlank() || newVersionName == oldVersionName) {
                return null
            }

            // Persisted here only when the version changed; saveDataToCache writes it again after
            // the final state update.
            DataStoreUtils.putString(KEY_HOME_VERSION, newVersionName)
            newVersionName
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 以 id 为键，用新模板列表逐项更新原模板列表。
     */
    fun updateTempBeans(
        tempJsonBeans: MutableList<TempJsonBean>,
        newTempJsonBeans: List<TempJsonBean>
    ) {
        // Beans without an id cannot be matched and are left out; if two new beans share an id,
        // the later one in the list wins.
        val map = newTempJsonBeans.mapNotNull { newBean ->
            newBean.id?.let { it to newBean }
        }.toMap()
        // Replaces entries in place, so the list passed in is changed and the caller keeps using
        // the same list object.
        for (index in tempJsonBeans.indices) {
            tempJsonBeans[index] = resolveTemplate(map, tempJsonBeans[index])
        }
    }

    /**
     * tempJson 是一个列表，解析失败返回空列表。
     */
    fun parseTempJsonList(tempJson: String): List<TempJsonBean> {
        return try {
            // The TypeToken keeps the element type at runtime so that Gson builds TempJsonBean
            // objects rather than maps; a null parse result becomes an empty list.
            val tempJsonBeanType = object : TypeToken<List<TempJsonBean>>() {}.type
            val tempJsonBean: List<TempJsonBean>? = lenientGson.fromJson(tempJson, tempJsonBeanType)
            tempJsonBean ?: emptyList()
        } catch (e: Exception) {
            LogUtils.log("======parseTempJson===e===$e")
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * 检查今日是否尚未弹窗提示；尚未提示时记录今日日期并返回 true。
     */
    suspend fun checkTodayCookie(agentId: String): Boolean {
        // Compares dates in the "yyyy-MM-dd" format, so the answer changes at local midnight
        // rather than 24 hours after the last showing.
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val savedDate = SiteInfoDataStore.getAgentBindShowDate(agentId)
        return when (savedDate) {
            currentDate -> false
            else -> {
                // Recording the date is a side effect of asking, so each key gets true at most
                // once per day; handleAgentBindView passes the live room id as the key.
                SiteInfoDataStore.saveAgentBindShowDate(agentId, currentDate)
                true
            }
        }
    }
    override fun initialState(): LiveInfoUiState {
      return LiveInfoUiState()
    }


    // ─────────────────────────────────────────────
    // Coroutine helpers
    // ─────────────────────────────────────────────

    /**
     * 拉取最新模板并与缓存对比，有变化则保存并应用。
     */
    suspend fun fetchAndRefreshTemplate(): InuseTemplateBean? {
        // Read before the request so that a template arriving unchanged is neither saved nor
        // applied again.
        val cachedBean = stateFlow.value.inuseTemplateBean

        return try {
            val response = fetchInuseTemplate()
            if (!response.isSuccess) {
                ToastUtil.m(response.msg ?: "数据解析异常")
                LogUtils.h("=============接口异常数据解析异常:${response.msg}")
                return null
            }
            val bean = response.dataBean
            LogUtils.h("=============接口=====$bean")
            if (bean == null) return null

            // The chain flags are set before the comparison and before saving, so the cached bean
            // and later comparisons include them.
            if (bean.applyid == 14 || bean.applyid == 16) {
                bean.isChain = true
                if (bean.applyid == 16) bean.isChainShop = true
            }

            // An unchanged template is still returned, so loadSubData rebuilds its list from it
            // without another applyTemplate.
            if (bean == cachedBean) return bean

            // Saved before applyTemplate updates state, so the cache and the state hold the same
            // template after this call.
            DataStoreUtils.putObject(KEY_INUSE_TEMPLATE, bean)
            applyTemplate(bean)
            bean
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.h("=============接口异常$e")
            null
        }
    }

    // ─────────────────────────────────────────────
    // 工具方法
    // ─────────────────────────────────────────────

    fun parseAttrColor(json: String?): String? {
        return try {
            // A null or malformed attribute value gives null, as does a blank colour, so
            // loadThemeColor treats all three as no new colour.
            val attrValBean = Gson().fromJson(json, AttrValBean::class.java)
            attrValBean?.color?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // ─────────────────────────────────────────────
    // 商品过滤（suspend 函数）
    // ─────────────────────────────────────────────

    /**
     * 过滤代理授权商品；请求失败时返回原列表
     */
    suspend fun filterByAgentProducts(
        allProducts: List<ShopBean>,
        liveIdStr: String
    ): List<ShopBean> {
        // Without follow info, an agent id or a followed store (a store id of "0" counts as none),
        // the result is empty, which hides every product of an agent-only module.
        val followInfo = stateFlow.value.followInfo ?: return emptyList()
        val agentId = followInfo.agentId
        if (agentId.isNullOrBlank() || followInfo.followStoreId == null || followInfo.followStoreId == "0") {
            return emptyList()
        }
        // Products without an id are neither sent nor kept; if no product has an id, nothing is
        // requested.
        val productIds = allProducts.mapNotNull { it.id }.joinToString(",")
        if (productIds.isBlank()) return emptyList()
        return try {
            val baseResponse = HomeManager.getAgentProductIds(
                HashMap<String, String>().apply {
                    put("zbId", liveIdStr)
                    put("storeId", followInfo.followStoreId!!)
                    put("proIds", productIds)
                    LogUtils.h("=============followInfo.agentCategoryId====${followInfo.agentCategoryId}")
                    if (!followInfo.agentCategoryId.isNullOrBlank())
                        put("agentCategoryId", followInfo.agentCategoryId!!)
                }
            )
            if (baseResponse.isSuccess) {
                val dataBean = baseResponse.dataBean
                if (!dataBean.isNullOrEmpty()) {
                    // For products with ids "a", "b" and "c" and an allowed list of ["b"], only
                    // "b" is returned, in its original order; an empty allowed list returns
                    // nothing.
                    val allow = dataBean.toSet()
                    allProducts.filter { it.id != null && allow.contains(it.id) }
                } else emptyList()
            } else allProducts
        } catch (e: Exception) {
            // Unlike the checks above, a failed or thrown request keeps every product visible.
            allProducts
        }
    }



    fun copyTempJsonBeans(list: List<TempJsonBean>): List<TempJsonBean> {
        // Builds a new list but adds the same bean objects, so the beans are shared with the input
        // and only replaced by index later.
        val result = mutableListOf<TempJsonBean>()
        list.forEach { bean ->
            collectTemplates(
                result, bean
            )
        }

        return result

    }

    suspend fun refreshMemberStatusForTab() {
        val s = stateFlow.value
        // Membership is only re-checked for rooms with membership levels that show a type "31" template
        val needCheckTab = s.liveRoomInfo?.isMemberShipLevel == true && s.tempJsonList.any { it.type == TYPE_OPEN_LIVE }

        if (needCheckTab) {
            checkCurrentUserMember(s.liveRoomInfo)?.let { isMember ->
                reduce {
                    // Returning the same state when nothing changed avoids a new state emission; a
                    // null check result skips the reduce entirely.
                    if (this.isMember == isMember) this
                    else copy(isMember = isMember)
                }
            }
        }
    }

    /**
     * The server's InuseTemplateBean response is returned as is; fetchAndRefreshTemplate handles
     * success, flags and caching.
     */
    suspend fun fetchInuseTemplate(): BaseResponse<InuseTemplateBean> {
        val params = hashMapOf<String, String>().apply {
            put("askId", "0")
            put("zbid", getZbId())
        }

        val liveRoomInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value

        // Only an explicit true adds indexType; a missing live room or nav setting fetches the
        // default index.
        if (liveRoomInfo?.mNavSetting?.openDecoration == true) {
            params["indexType"] = LIVE_ROOM_INDEX_TYPE

        }

        return HomeManager.api.getInuseTemplate(params)
    }

    /**
     * Writes what preloadCacheIfExists reads on the next start; the template itself is stored by
     * fetchAndRefreshTemplate, not here.
     */
    suspend fun saveDataToCache() {
        val state = stateFlow.value

        // An empty list or a blank version is not written, so an earlier cached value survives a
        // load that produced nothing.
        if (state.tempJsonList.isNotEmpty()) {
            val json = Gson().toJson(state.tempJsonList)
            DataStoreUtils.putString(KEY_HOME_TEMP_LIST, json)
        }

        if (!state.versionName.isNullOrBlank()) {
            DataStoreUtils.putString(KEY_HOME_VERSION, state.versionName)
        }

        state.followInfo?.let { info ->
            DataStoreUtils.putObject(KEY_HOME_FOLLOW_INFO, info)
        }

        // Written even when false, so a store that is no longer protected replaces an earlier true
        // in the cache.
        DataStoreUtils.putBoolean(KEY_HOME_STORE_PROTECTED, state.storeIsProtected)

        state.mNativeUserInfoBean?.let { info ->
            DataStoreUtils.putObject(KEY_HOME_USER_INFO, info)
        }


    }

    suspend fun fetchSiteAttributeValue(): BaseResponse<SiteAttributeValueCacheBean> {
        // Requests attribute type "851" for the current live room; loadThemeColor reads the colour
        // out of the attrval field.
        return HomeManager.getSiteAttributeValue(hashMapOf("zbid" to getZbId(), "type" to "851"))
    }


  suspend fun toggleFollow() {
    // Role ids "1" and "2" never send a follow request; when the site has no domain the call
    // returns without any event.
    val userInfo: NativeUserInfoBean? = stateFlow.value.mNativeUserInfoBean
    val zbId = getZbId()
    // Role "1" or "2" opens the live settings page instead of following
    if (userInfo?.roleId == "1" || userInfo?.roleId == "2") {
      val siteUrl = stateFlow.value.siteInfo?.httpsDomainUrl
      if (!siteUrl.isNullOrBlank()) {
      emitEvent(SettingsIntent.NavigateToSettings("${siteUrl}/live/liveset-${zbId}"))
      }
      return
    }
    val currentFocus = userInfo?.isFocus == true
    val newFocus = !currentFocus
    // cancleFlag is "0" when the user already follows and "1" otherwise, so one request both
    // follows and unfollows.
    val param = hashMapOf(
      "cancleFlag" to if (currentFocus) "0" else "1",
      "liveid" to zbId,
      "types" to "focus",
      "focustype" to "click",
      "generalizeShopId" to "0"
    )
    try {
      val responseBean = HomeManager.focusLive(param)
      if (responseBean.isSuccess) {
        // When no user info was loaded, the copy is null: isFollowed still flips to true, while
        // mNativeUserInfoBean is set to null and nothing is cached.
        val updatedUserInfo = userInfo?.copy(isFocus = newFocus)
        reduce { copy(isFollowed = newFocus, mNativeUserInfoBean = updatedUserInfo) }
        updatedUserInfo?.let { DataStoreUtils.putObject(KEY_HOME_USER_INFO, it) }
        if (newFocus) {
          emitEvent(SettingsIntent.ShowToast("关注成功"))
        } else {
          emitEvent(SettingsIntent.ShowToast("取消关注成功"))
        }
      } else {
        emitEvent(SettingsIntent.ShowToast(responseBean.msg ?: "操作失败"))
      }
    } catch (e: Exception) {
      e.printStackTrace()
      emitEvent(SettingsIntent.ShowToast(e.toString() ?: "网络异常，请稍后重试"))
    }
  }

  /**
   * getSiteInfo, getLiveRoomInfo and getSiteInfoModule only build request params and return the
   * raw response; callers check isSuccess themselves.
   */
  suspend fun getSiteInfo(): BaseResponse<SiteInfoBean> {
    val params = hashMapOf("zbid" to getZbId())
    return HomeManager.getSiteInfo(params)
  }

  suspend fun getLiveRoomInfo(zbid: String): BaseResponse<LiveRoomInfoBean> {
    val params = hashMapOf(
      "zbid" to zbid,
      "generalizeShopId" to "0",
      "isNewDomain" to "1"
    )
    return HomeManager.getLiveRoomInfo(params)
  }

  suspend fun getSiteInfoModule(): BaseResponse<SiteInfoModuleBean> {
    val params = hashMapOf("askId" to "0", "zbid" to getZbId())
    return HomeManager.getSiteInfoModule(params)
  }


    suspend fun handleAgentBindView() {
        // Reads the list from state, which applyTemplate has already replaced when the template
        // changed, because loadSubData runs this in parallel with its own parsing.
        val dataBeanList = stateFlow.value.tempJsonList
        val layerBean = dataBeanList.find { it.type == "55" } ?: return
        val layerData = layerBean.data ?: return
        val zbId = getZbId()
        val requestParams = HashMap<String, String>().apply {
            this["zbId"] = zbId
        }

        try {
            val response = HomeManager.getFollowInfo(requestParams)

            if (!response.isSuccess) {
                ToastUtil.show(response.msg ?: "customer/getFollowInfo：请求异常")
                return
            }

            val followInfoBean = response.dataBean
            val followId = followInfoBean?.followId
            // Any follow id other than "0" means an agent is already bound, so the popup is never
            // offered in that case.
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
        // forceBind equal to 1 short-circuits the frequency check, so checkTodayCookie is not
        // called and no date is recorded.
        val forceBind: Boolean = layerData.bindRuleSet?.forceBind == 1
        // A showFrequency of "every" shows on each load, "day" at most once per day for this live
        // room, and any other value, including null, never unless forced.
        val shouldShow = forceBind || when (showFrequency) {
            "every" -> true
            "day" -> checkTodayCookie(zbId)
            else -> {
                false
            }
        }
        LogUtils.debug("============代理绑定弹窗显示逻辑====zbidzbidzbidzbid===44444==$layerData")
        if (shouldShow) {
            // Only shows the view; hiding it is left to clearFlagD, clearAccountState,
            // clearAccountOnline or a successful bind.
            reduce {
                applyDataBean(layerData, this)
            }
        }
    }

    suspend fun bindAgentById(followId: String) {
        // A bind request is already running.
        if (stateFlow.value.isBindingAgentById) {
            return
        }
        val zbId = getZbId()
        val map = HashMap<String, String>()
        map["zbId"] = zbId
        map["followId"] = followId
        // Set before the request so that a second BindAgentById intent arriving meanwhile returns
        // at the guard above.
        reduce { markBindStarted(this) }
        try {
            val response = HomeManager.bindAgent(map)
            if (response.isSuccess) {
                reduce { markBindSucceeded(this) }
                emitEvent(SettingsIntent.ShowToast("\u7ed1\u5b9a\u6210\u529f"))
                // The reload runs inside the try, so isBindingAgentById stays true until the page
                // has reloaded with the new agent.
                loadLiveInfo(true)
            } else {
                emitEvent(SettingsIntent.ShowToast(response.msg ?: "\u7ed1\u5b9a\u5931\u8d25"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emitEvent(
                SettingsIntent.ShowToast(
                    e.message ?: "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                )
            )
        } finally {
            // Runs on success, failure and cancellation alike, so the guard above never stays
            // locked.
            reduce { markBindFinished(this) }
        }
    }

    /**
     * Shows the home page from what saveDataToCache and the loads before it stored, before the
     * network answers. Without a cached template nothing changes and the placeholder stays.
     */
    suspend fun preloadCacheIfExists() {
        // All reads run on the IO dispatcher and in parallel; the state is updated once, after
        // every read has finished.
        withContext(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()

            // 读取 roomId，并行启动所有缓存读取
            val buildId = getZbId()
            // Each read starts before any await, so the total time is that of the slowest read
            // rather than their sum.
            val cachedTemplateDeferred         = async { DataStoreUtils.getObject(KEY_INUSE_TEMPLATE, InuseTemplateBean::class.java) }
            val cachedTempJsonListDeferred     = async { DataStoreUtils.getString(KEY_HOME_TEMP_LIST) }
            val cachedSiteInfoDeferred         = async { SiteInfoDataStore.getSiteInfo() }
            val cachedLiveRoomInfoDeferred     = async { AppDataCenter.liveRoomInfo }
            val cachedThemeColorDeferred       = async { SiteInfoDataStore.getThemeColor() }
            val cachedVersionNameDeferred      = async { DataStoreUtils.getString(KEY_HOME_VERSION) }
            val cachedFollowInfoDeferred       = async { DataStoreUtils.getObject(KEY_HOME_FOLLOW_INFO, FollowInfoBean::class.java) }
            // A missing value reads as false, matching what loadUserAgentStore stores when the
            // request fails.
            val cachedStoreIsProtectedDeferred = async { DataStoreUtils.getBoolean(KEY_HOME_STORE_PROTECTED) ?: false }
            val cachedUserInfoDeferred         = async { DataStoreUtils.getObject(KEY_HOME_USER_INFO, NativeUserInfoBean::class.java) }

            // 依次等待各缓存结果
            val template = cachedTemplateDeferred.await() ?: run {
                // 没有模板缓存：直接返回，骨架屏保持显示。
                LogUtils.log("========preloadCacheIfExists: \u65e0\u7f13\u5b58\uff0c\u9aa8\u67b6\u5c4f\u6301\u7eed\u663e\u793a")
                return@withContext
            }
            val siteInfo      = cachedSiteInfoDeferred.await()
            val liveRoomInfo  = cachedLiveRoomInfoDeferred.await()
            val themeColor    = cachedThemeColorDeferred.await()
            val serverVersion = cachedVersionNameDeferred.await()
            val followInfo    = cachedFollowInfoDeferred.await()
            val isProtected   = cachedStoreIsProtectedDeferred.await()
            val nativeUserInfo = cachedUserInfoDeferred.await()

            val afterReadCache = System.currentTimeMillis()
            LogUtils.log("========preloadCacheIfExists \u7b2c1\u6b65(\u8bfb\u53d6\u7f13\u5b58)\u8017\u65f6: ${afterReadCache - startTime}ms")

            // 解析模板 JSON
            val initialTemplates = template.tempJson?.let { parseTempJsonList(it) } ?: emptyList()
            // The saved list wins when it parses to at least one component; an unreadable or empty
            // saved list falls back to the cached template's own components.
            val tabsHomeType = cachedTempJsonListDeferred.await()
            var finalTemplates = if (!tabsHomeType.isNullOrBlank()) {
                val parsed = parseTempJsonList(tabsHomeType)
                if (parsed.isEmpty()) initialTemplates else parsed

            } else initialTemplates
            // 初始模板中没有类型 "50" 时，从最终列表中移除该类型
            if (initialTemplates.none { it.type == "50" }) {
                // For example, if the saved list has components of types "13" and "50" but the
                // template has none of type "50", only "13" stays.
                finalTemplates = finalTemplates.filter { it.type != "50" }
            }
            LogUtils.log("========preloadCacheIfExists \u7b2c2\u6b65(parseTempJson)\u8017\u65f6: ${System.currentTimeMillis() - afterReadCache}ms")

            val inuseTemplate = template
            // 更新 UI 状态
            reduce {
                // isContentReady is set here, so a later loadLiveInfo skips its needRefresh reset
                // when cached content is already shown.
                copy(
                    title = inuseTemplate.title ?: "",
                    isContentReady = true,
                    inuseTemplateBean = inuseTemplate,
                    tempJsonList = finalTemplates,
                    siteInfo = siteInfo,
                    liveRoomInfo = liveRoomInfo,
                    themeColor = themeColor,
                    versionName = serverVersion,
                    followInfo = followInfo,
                    isFollowed = nativeUserInfo?.isFocus ?: false,
                    storeIsProtected = isProtected,
                    mNativeUserInfoBean = nativeUserInfo,
                    zbid = buildId,
                    pageBgType = inuseTemplate.pageBgType ?: 0,
                    pageBgColor = inuseTemplate.pageBgColor?.takeIf { it.isNotBlank() } ?: "#f8f9fa",
                    pageBgImage = inuseTemplate.pageBgImage ?: "",
                    pageBgShowType = inuseTemplate.pageBgShowType ?: 0
                )
            }
            LogUtils.log("========preloadCacheIfExists \u603b\u8017\u65f6: ${System.currentTimeMillis() - startTime}ms")
        }
    }

    /**
     * Intents not listed here fall into the else branch and are ignored.
     */
    override suspend fun handleIntent(intent: ScanIntent) {
        when (intent) {
            is ScanIntent.VisitVisibilityChanged -> {
                NativePageVisitManager.setPageVisible(NativeVisitPage.HOME, intent.visible)
            }

            is ScanIntent.LoadLiveInfo -> {
                loadLiveInfo(false)
            }

            is ScanIntent.RefreshLiveInfo, ScanIntent.Refresh, ScanIntent.LiveRoomInfoChanged -> {
                // needRefresh is cleared before the reload so that a new request for a refresh
                // raised during the load is not lost.
                reduce {
                    clearCustomFlag(this)
                }
                try {
                    // pageVersion is bumped only when loadLiveInfo returns normally; an exception
                    // skips the bump, but the finally block still runs.
                    loadLiveInfo(true)
                    reduce {
                        incrementPage(this)
                    }
                } finally {
                    // loginJumped is reset whether or not the reload succeeded.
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
                val result = loadUserAgentStore()
                reduce {
                    applyResultState(result, this)
                }
            }

            is ScanIntent.SetReady -> reduce { setReadyState(this) }
            is ScanIntent.ClearFlagBAndStartScan -> {
                // The sheet is closed before the scan event goes out, and the scan starts with
                // region "0".
                reduce { clearFlagB(this) }
                emitEvent(SettingsIntent.StartScan("0"))
            }

            is ScanIntent.SetFlagSeven -> reduce { setFlagSeven(this) }
            is ScanIntent.ClearFlagC -> reduce { clearFlagC(this) }
            is ScanIntent.ClearFlagD -> reduce { clearFlagD(this) }
            is ScanIntent.BindAgentById -> bindAgentById(intent.agentId)
            is ScanIntent.CheckPointsProduct -> checkPointsProduct(intent.activityId)
            // After an agent is bound the page closes the bind popups still showing with these.
            is ScanIntent.LiveRoomSwitch -> reduce { clearAccountOnline(this) }
            is ScanIntent.SwitchAgent -> reduce { copy(showBindActionSheet = !showBindActionSheet) }
            is ScanIntent.OpenImBind -> reduce { copy(showBindAgentIdPopup = !showBindAgentIdPopup) }
            else -> Unit
        }
    }

    /**
     * Adds the current live room id to the scan result and region and leaves all handling to
     * ScanController.
     */
    suspend fun startScan(scanResult: String,region: String, activity: Activity?) {
        ScanController.handleScan(scanResult, region, getZbId(), activity)
    }


    /**
     * Both conditions must hold: a live room with membership levels and a type "31" component
     * somewhere in the top-level list.
     */
    fun updateMemberTemplateState() {
        val state = stateFlow.value
        if (state.liveRoomInfo?.isMemberShipLevel == true) {
            if (state.tempJsonList.any { it.type == TYPE_OPEN_LIVE }) {
                reduce { clearMemberPopupShown(this) }
            }
        }
    }

    /**
     * Only topics with types equal to 5 take part; other topics are not in the result, even when
     * no request is made.
     */
    suspend fun loadAgentShowRuleList(list: List<TopicBean>, zbId: String): List<String> {
        val followInfo = stateFlow.value.followInfo
        if (followInfo?.agentId.isNullOrBlank()) return emptyList()
        // For topics with ids "1", "2" and "3" where only "1" and "3" have types 5, the request
        // asks about "1,3" and either side of a failure returns ["1", "3"].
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
                // A successful response with null data falls through to the final return, so all
                // agent topic ids stay visible.
                response.dataBean?.let { return it }
            }
        } catch (e: Exception) {
            // On request failure every agent topic stays visible
            return tpIdList
        }
        return tpIdList
    }

    /**
     * Every topic with an id takes part here, unlike the agent rule, which keeps only topics of
     * types 5.
     */
    suspend fun loadCategoryVisibleTpIds(list: List<TopicBean>, zbId: String): List<String> {
        val tpIdList = list.mapNotNull { it.id }
        if (tpIdList.isEmpty()) return emptyList()
        val tpIds = tpIdList.joinToString(",")
        // The user id comes from local preferences, not from AppDataCenter as in
        // checkCurrentUserMember.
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

    /**
     * Fills the combination data of type "49" components in the list passed in; every failure
     * other than cancellation only logs, leaving those components unchanged.
     */
    suspend fun loadCombinationData(list: MutableList<TempJsonBean>, tempJson: String?) {
        try {
            val zbid = getZbId()
            // Returns early when neither the argument nor the template in state carries a
            // tempJson.
            val json = tempJson ?: stateFlow.value.inuseTemplateBean?.tempJson ?: return
            // Parsing runs on the IO dispatcher; an empty map means there is nothing to apply.
            val combinationDataMap = withContext(Dispatchers.IO) {
                parseCombinationDataMap(json)
            }
            if (combinationDataMap.isEmpty()) return
            // Combination cards already configured locally, keyed by component id
            val localCombinationMap = LinkedHashMap<String, List<CombinationCardBean>>()
            // Only components with an id and a non-empty combinationList are recorded, so
            // components without cards are not in the map.
            for (bean in list) {
                if (bean.type == TYPE_GENERALIZE && bean.id != null) {
                    if (!bean.data?.combinationList.isNullOrEmpty()) {
                        localCombinationMap[bean.id] = bean.data!!.combinationList!!
                    }
                }
            }
            // coroutineScope makes this call wait until any coroutine started inside
            // applyCombinationData has finished.
            coroutineScope {
                applyCombinationData(list, combinationDataMap, localCombinationMap, this@NativeHomeViewModel, zbid)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("loadCombinationData error: $e")
        }
    }

    /**
     * Prepares the context for fetchExclusiveLiveData, which fills the exclusive-live components
     * of tempJsonList; a blank live room id skips the call.
     */
    suspend fun loadExclusiveLiveData(
        tempJsonList: MutableList<TempJsonBean>,
        currentState: LiveInfoUiState,
        followInfo: FollowInfoBean?,
        siteInfo: SiteInfoModuleBean?
    ) {
        val zbid = getZbId()
        if (zbid.isBlank()) return
        // currentState was captured before the template fetch; equal live room id, template id,
        // agent id and role id count as the same context.
        val sameContext = currentState.zbid == zbid &&
                currentState.inuseTemplateBean?.id == stateFlow.value.inuseTemplateBean?.id &&
                currentState.followInfo?.agentId == followInfo?.agentId &&
                currentState.siteInfo?.roleId == siteInfo?.roleId
        // The previous component list is passed flattened, in the same shape as tempJsonList, so
        // the two can be matched.
        fetchExclusiveLiveData(
            tempJsonList,
            zbid,
            followInfo?.agentId,
            toRoleType(siteInfo?.roleId),
            copyTempJsonBeans(currentState.tempJsonList),
            sameContext,
            { logAgentTpError(it) },
            { }
        )
    }


    /**
     * isReady is true only after a successful response; a successful response with null data is
     * still ready and replaces followInfo in state with null.
     */
    suspend fun loadFollowInfo(): FollowInfoLoadResult {
        val params = hashMapOf<String, String>()
        params["zbId"] = getZbId()
        try {
            val response = HomeManager.getFollowInfo(params)
            // The response is cached only when the request succeeds; failures leave the cached
            // follow info from before.
            if (response.isSuccess) {
                val result = response.dataBean
                DataStoreUtils.putObject(KEY_HOME_FOLLOW_INFO, result)
                return FollowInfoLoadResult(isReady = true, followInfo = result)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.log("loadFollowInfo error: $e")
        }
        // Cancellation is rethrown above; every other failure and every unsuccessful response end
        // here.
        return FollowInfoLoadResult(isReady = false, followInfo = null)
    }

    /**
     * Unlike the other sub-data loaders, this one writes its result straight into state, and only
     * when the request returns data.
     */
    suspend fun loadGeneralizeRule() {
        val zbId = getZbId()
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
                    // A failed request or null data leaves the earlier generalizeRule in state.
                    reduce { applyGeneralizeRule(dataBean, this) }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills topicList and topicShowRuleList of each type "13" component from the index-template
     * object, keyed by the component id.
     */
    suspend fun loadIndexTemplateData(
        modules: MutableList<TempJsonBean>,
        jsonObject: JsonObject
    ) {
        try {
            val zbId = getZbId()
            // Index-based, since entries are replaced in place and the loop must find each module
            // at the same position.
            var i = 0
            while (i < modules.size) {
                val module = modules[i]
                if (module.type != TYPE_LIVE_ROOM) {
                    i++
                    continue
                }
                val templateId = module.id ?: run {
                    i++
                    continue
                }
                // The root maps component ids to entries, for example {"abc": {"type": 13, "data":
                // [...]}}; components whose id has no object entry are skipped.
                val element = jsonObject.get(templateId)
                if (element == null || !element.isJsonObject) {
                    i++
                    continue
                }
                val templateJson = element.asJsonObject
                // The entry's own type must be the number 13; a type that cannot be read as an int
                // throws and ends the loop through the outer catch.
                val templateType = templateJson.get("type")?.takeIf { !it.isJsonNull }?.asInt
                if (templateType != 13) {
                    i++
                    continue
                }
                val dataObj = templateJson.get("data") ?: run {
                    i++
                    continue
                }
                // data may be the topic array itself or an object whose "data" field is the array;
                // any other shape, or a parse error, gives no topics.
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
                // A module without data gets a new DataBean holding only the topic list.
                val newData = module.data?.copy(topicList = topicBeans)
                    ?: DataBean(topicList = topicBeans)
                // Set after the copy because topicShowRuleList is a var, not a copy parameter.
                newData.topicShowRuleList = topicShowRuleList
                modules[i] = module.copy(data = newData)
                LogUtils.log("======loadIndexTemplateData==222===" + module.name + "===" + topicShowRuleList.size + "==" + newData)
                i++
            }
        } catch (e: Exception) {
            // An error here stops the loop, so modules after the failing one keep their old data.
            e.printStackTrace()
        }
    }


    /**
     * Updates the counters of topics already in topicList; topics are not added or removed, and
     * failures leave the list as it was.
     */
    suspend fun loadIndexTemplateDataPv(list: MutableList<TempJsonBean>) {

        try {
            val params = HashMap<String, String>()
            params["zbId"] = getZbId()
            params["askId"] = "0"
            // Same indexType rule as fetchInuseTemplate and the index-template request, so the
            // counts match the topics loaded.
            val state = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
            if (state?.mNavSetting?.openDecoration == true) {
                params["indexType"] = LIVE_ROOM_INDEX_TYPE
            }

            // dataBean is used as a JSON object keyed by component id, shaped like the index
            // template.
            val response = HomeManager.getIndexTemplateDataPv(params)

            if (response.isSuccess) {
                val dataObj = response.dataBean
                if (dataObj != null) {
                    list.forEachIndexed { index, item ->
                        // Only topic components (type "13") are updated
                        if (item.type == TYPE_LIVE_ROOM) {
                            val topicId = item.id
                            if (topicId != null) {

                                // Remote content for this component id
                                val remoteElement = dataObj.get(topicId)
                                if (remoteElement != null && remoteElement.isJsonObject) {
                                    val remoteJson = remoteElement.asJsonObject
                                    var remoteList: JsonArray? = null
                                    val dataElement = remoteJson.get("data")

                                    if (dataElement != null) {
                                        if (dataElement.isJsonArray) {
                                            remoteList = dataElement.asJsonArray
                                        }
                                    }

                                    // Only an array under "data" is read here; the nested object
                                    // form that loadIndexTemplateData accepts is not handled.
                                    if (remoteList != null) {
                                        // Remote topics keyed by their id
                                        val remoteDataDict = mutableMapOf<String, TopicBean>()

                                        for (i in 0 until remoteList.size()) {
                                            val element = remoteList.get(i)

                                            if (element != null && element.isJsonObject) {
                                                val itemJson = element.asJsonObject

                                                // The id may come as "id" or "Id"
                                                val idElem = itemJson.get("id")
                                                val idValue = (if (idElem != null && !idElem.isJsonNull) idElem.asString else null) ?: itemJson.get("Id").let { idElem2 -> if (idElem2 != null && !idElem2.isJsonNull) idElem2.asString else null }
                                                if (idValue != null) {
                                                    val topicBean = try {
                                                        Gson().fromJson(itemJson, TopicBean::class.java)
                                                    } catch (e: Exception) { null }
                                                    if (topicBean != null) {
                                                        // When two remote topics share an id, the later one
                                                        // wins.
                                                        remoteDataDict[idValue] = topicBean
                                                    }
                                                }
                                            }
                                        }

                                        // With a remote topic {"Id": "7", "pv": 120} and a cached
                                        // topic whose id is "7", the cached topic keeps its other
                                        // fields and takes status, isPv and pv from the remote
                                        // one.
                                        if (remoteDataDict.isNotEmpty()) {
                                            val safeData = item.data
                                            val safeTopics = safeData?.topicList

                                            // A component whose data or topicList is null is left
                                            // unchanged.
                                            if (safeData != null && safeTopics != null) {
                                                // Copy status and pv from the matching remote topic
                                                val updatedTopics = safeTopics.map { cacheListObj ->
                                                    val cacheId = cacheListObj.id
                                                    val remoteTopicBean = if (cacheId != null) remoteDataDict[cacheId] else null
                                                    if (remoteTopicBean != null) {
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
    /**
     * Drives one full page load: the template comes first, then loadSubData with the state
     * captured before any change.
     */
    suspend fun loadLiveInfo(sY:Boolean){
        // Captured before fetchAndRefreshTemplate, because applyTemplate may replace the template
        // and list in state, and loadExclusiveLiveData compares old with new.
        val currentState = stateFlow.value
        // Fetch the template in use
        val inuseTemplate =fetchAndRefreshTemplate()

        // Loading starts after the template request has returned, so the template fetch itself is
        // not covered by it.
        showLoading()
        // needRefresh is reset only while no content has been shown yet, that is, when the cache
        // preload found no template.
        if(!stateFlow.value.isContentReady){
            reduce {
              clearCustomFlag(this)
            }
        }
        // A null template here makes loadSubData fall back to the component list already in state.
        loadSubData(inuseTemplate,sY,currentState)
    }

    /**
     * Returns the module info only when it differs from the value in state and saves it at the
     * same moment; null means unchanged or failed.
     */
    suspend fun loadLiveInfoComponent(): SiteInfoModuleBean? {
        var local = stateFlow.value.siteInfo
        try {
            val response = getSiteInfoModule()
            // Only a changed remote value is saved and returned
            if(response.isSuccess){
                val cloud = response.dataBean
                if(cloud == null) return null
                // equals compares against the state value read before the request; a null local
                // value never equals a non-null cloud value.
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


    // 拉取直播间信息；请求期间 zbId 变化时丢弃结果
    suspend fun loadLiveRoomInfo(): LiveRoomInfoBean? {
        // The id is read before the request so that the result can be checked against the id
        // current when it returns.
        val zbId = getZbId()
        return try {
            val response = getLiveRoomInfo(zbId)
            if (response.isSuccess) {
                response.dataBean?.let {
                    // A mismatch means the live room switched during the request; the result is
                    // then neither saved nor returned.
                    if (getZbId() == zbId) {
                        AppDataCenter.saveLiveRoomInfo(zbId, it)
                        AppDataCenter.liveRoomInfo
                    } else null
                }
            } else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtils.e("SiteInfoById 请求异常：$e")
            null
        }
    }

    /**
     * Parses the template's components and background settings and puts them into state in one
     * reduce.
     */
    fun applyTemplate(bean: InuseTemplateBean) {
        val list = bean.tempJson?.let { parseTempJsonList(it) }.orEmpty()
        val pageBgType     = bean.pageBgType ?: 0
        // A blank or missing colour falls back to "#f8f9fa", the same default that
        // preloadCacheIfExists uses.
        val pageBgColor    = bean.pageBgColor?.takeIf { it.isNotBlank() } ?: "#f8f9fa"
        val pageBgImage    = bean.pageBgImage.orEmpty()
        val pageBgShowType = bean.pageBgShowType ?: 0

        reduce {
            applyTemplateState(this, bean, list, pageBgType, pageBgColor, pageBgImage, pageBgShowType)
        }
    }

    /**
     * 1. 检查是否为积分商城组件（类型 51）
     * 2. 如果是，获取商品列表和商城标题并合并数据
     */
    private suspend fun loadPointsMallData(list: MutableList<TempJsonBean>) {
        // Fills each type "51" component with goods and the mall title; runs in parallel with
        // loadShopData over the same flat list.
        try {
            val currentZbId = getZbId()
            
            // 找到所有积分商城组件（类型 51）
                for (i in list.indices) {
                    val item = list[i]

                    // 检查当前组件是否为 51
                    if (item.type != TYPE_POINTS_MALL) continue
                    val data = item.data ?: continue
                    val itemIds = data.itemIds

                    // Components without item ids are skipped without a request.
                    if (itemIds.isNullOrEmpty()) continue

                    // Step 1: 获取商品详情 (idList)
                    val compensationMap = HashMap<String, String>()
                    compensationMap["zbId"] = currentZbId
                    compensationMap["idList"] = itemIds.joinToString(",")

                    // A. 发起请求获取商品 dataList
                    val compensResp = HomeManager.getPointsMallGoods(compensationMap)
                    // A thrown goods request ends the loop through the outer catch, so later
                    // points-mall components keep their old data.
                    val dataList = compensResp.dataBean

                    // 若接口成功且列表不为空，再去获取标题；否则直接跳过当前循环
                    if(!compensResp.isSuccess||dataList.isNullOrEmpty()){
                        continue
                    }
                    var mallTitle: String? = null
                    val mallMap = HashMap<String, String>()
                    mallMap["zbId"] = currentZbId

                    // The title is requested once per component, and a title failure still saves
                    // the goods, with a null mallTitle.
                    try {
                        // 发起请求获取标题
                        val basicResp = HomeManager.getPointsMallBasic(mallMap)
                        if (basicResp.isSuccess) {
                            val basicData = basicResp.dataBean
                            mallTitle = basicData?.title
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // 请求失败不影响主流程，保持 mallTitle 为 null
                    }

                    // Step 3: 组装最终结果
                    list[i] = item.copy(
                        data = data.copy(
                            // 赋值：商品列表 dataList
                            modelDataList = dataList,
                            // 赋值：成功后的标题
                            mallTitle = mallTitle
                        )
                    )
                }

        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("loadPointsMallData error: $e")
        }
    }


    // ─────────────────────────────────────────────────────────────────────────────
    // 商品列表数据（type == "16"）
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * 加载所有 type == "16"（商品列表）模块的商品数据。
     * 结果写回传入列表中对应位置；任一模块出错即中止整个加载。
     */
    private suspend fun loadShopData(list: MutableList<TempJsonBean>) {
        // Builds one shop-list request per type "16" component from its data source and writes the
        // filtered products back by index.
        try {
            val zbId = getZbId()
            val followInfo = stateFlow.value.followInfo
            // Sent as the text "true" or "false", depending on whether the template in state has
            // applyid 16.
            val isGeneralizeShopTemplate = (stateFlow.value.inuseTemplateBean?.applyid == 16).toString()

            for (i in list.indices) {
                val temp = list[i]
                if (temp.type != TYPE_SHOP) continue
                val data = temp.data ?: continue

                val splitMap = HashMap<String, String?>()
                // Parameter names here are mixed case; they are sent exactly as written.
                splitMap["ZbId"] = zbId
                splitMap["isGeneralizeShopTemplate"] = isGeneralizeShopTemplate
                // guid is preferred, then id; a component with neither sends an empty indexVerId.
                splitMap["indexVerId"] = temp.guid ?: temp.id ?: ""
                if (!followInfo?.agentCategoryId.isNullOrBlank()) {
                    splitMap["categoryId"] = followInfo!!.agentCategoryId
                }

                // Source 1 asks for the newest 50 products; source 2 uses a category or an id
                // list; any other source skips the component.
                when (data.source) {
                    1 -> {
                        splitMap["Sort"] = "addtime"
                        splitMap["Orderby"] = "desc"
                        splitMap["pagesize"] = "50"
                    }
                    2 -> {
                        // itemType 1 selects by category; any other itemType selects by item ids.
                        if (data.itemType == 1) {
                            val cat = data.categoryIds
                            val typeId = cat?.firstCatId ?: continue
                            if (typeId.isBlank() || typeId == "0") continue
                            // A second category wins unless blank or "0": first "12" with second
                            // "0" sends "12", and first "12" with second "34" sends "34".
                            val typeId2 = cat.secondCatId
                            splitMap["ProductTypesStr"] =
                                if (typeId2.isNullOrBlank() || typeId2 == "0") typeId else typeId2
                        } else {
                            val ids = data.itemIds ?: continue
                            if (ids.isEmpty()) continue
                            splitMap["ProductIdStr"] = ids.joinToString(",")
                        }
                    }
                    else -> continue
                }

                val response = HomeManager.getShopList(splitMap)
                if (response.isSuccess) {
                    val rawList = response.dataBean ?: continue
                    // Only products explicitly marked false are dropped; products with a null
                    // storeDisplay stay.
                    val filtered = rawList.filter { it.storeDisplay != false }

                    val newShopList: List<ShopBean> = when (data.source) {
                        1 -> {
                            // With a count of 8 and 20 products left after filtering, the first 8
                            // are kept; a null count keeps all of them.
                            val show = data.count ?: filtered.size
                            filtered.take(show)
                        }
                        2 -> {
                            // Agent-only modules keep just the products the agent may sell;
                            // filterByAgentProducts reads follow info from state, which
                            // loadSubData has already updated.
                            if (data.isAgentShow == 1) {
                                filterByAgentProducts(filtered, zbId)
                            } else {
                                filtered
                            }
                        }
                        else -> filtered
                    }

                    // A failed response leaves the component as it was, while a thrown error ends
                    // the whole loop through the outer catch.
                    list[i] = temp.copy(data = data.copy(shopList = newShopList))
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("=========商品列表解析失败========$e")
        }
    }
}
