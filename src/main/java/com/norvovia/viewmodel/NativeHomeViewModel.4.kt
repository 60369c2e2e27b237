package com.norvovia.viewmodel

import com.google.gson.JsonParser
import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.api.HomeManager
import com.norvovia.bean.LiveRoomInfoBean
import com.norvovia.bean.MemberInfoBean
import com.norvovia.bean.NativeUserInfoBean
import com.norvovia.bean.SiteAttributeValueCacheBean
import com.norvovia.bean.StoreSettingBean
import com.norvovia.bean.TopicBean
import com.norvovia.utils.AppDataCenter
import com.norvovia.utils.DataStoreUtils
import com.norvovia.utils.SiteInfoDataStore
import java.util.concurrent.CancellationException

class NativeHomeViewModel : BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>() {

    suspend fun loadThemeColor(): String? {
        val oldColor = stateFlow.value.themeColor
        return try {
            val response = fetchSiteAttributeValue()
            if (!response.isSuccess) return null
            val dataBean: SiteAttributeValueCacheBean? = response.dataBean
            val newAttr = parseAttrColor(dataBean?.attrval)
            // A colour is saved and returned only when it parses and differs from the current
            // state. Null therefore means "keep the current colour", whether the request failed,
            // nothing changed or an error was thrown.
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

    suspend fun filterTopicsByRule(ruleJson: String?, list: List<TopicBean>, sourceId: String): List<String> {
        if (ruleJson.isNullOrBlank()) return emptyList()
        if (list.isEmpty()) return emptyList()
        val showRule = try {
            // A missing key, a JSON null or an unparseable rule all become 0. The check below then
            // turns 0 into an empty list.
            JsonParser.parseString(ruleJson).asJsonObject["showRule"]
                ?.takeIf { !it.isJsonNull }
                ?.asInt ?: 0
        } catch (e: Exception) { 0 }
        LogUtils.h("============showRule===$showRule")
        if (showRule != 1 && showRule != 2) return emptyList()
        // showRule: 1=agent, 2=category
        return when (showRule) {
            1 -> loadAgentShowRuleList(list, sourceId)
            2 -> loadCategoryVisibleTpIds(list, sourceId)
            else -> emptyList()
        }
    }

    suspend fun loadUserAgentStore(): UserAgentStoreLoadResult {
        val params = hashMapOf<String, String>().apply {
            put("zbId", zbId)
        }
        // An unsuccessful response, null settings and any exception all count as not protected.
        val isStoreProtected = try {
            HomeManager.getStoreSetting(params).let { response ->
                if (response.isSuccess) {
                    val settings: StoreSettingBean? = response.dataBean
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

        val followInfo = loadFollowInfo()

        // This is stored even when the value fell back to false, so the cached flag can be
        // overwritten with false.
        DataStoreUtils.putBoolean("home_store_is_protected", isStoreProtected)
        return UserAgentStoreLoadResult(isStoreProtected, followInfo)
    }

    /**
     * Asks CheckMemberInfoByIds whether the current user is a member of the live room.
     * Only rooms with applyId 18 are checked; returns null when the request fails.
     */
    suspend fun checkCurrentUserMember(bean: LiveRoomInfoBean?): Boolean? {
        // A null bean also fails this check and returns false. Null is kept to mean only that the
        // request failed or threw.
        if (bean?.applyId != 18 ) return false
        val userId = AppDataCenter.userInfo.id
        if (userId.isNullOrBlank()) return false

        return try {
            val param = mapOf(
                "zbid" to zbId,
                "userIds" to listOf(userId)
            )
            HomeManager.checkMemberInfoByIds(param).let { resp ->
                if (resp.isSuccess) {
                    val list: List<MemberInfoBean>? = resp.dataBean
                    // Only one user id is sent, so only the first entry is read. An empty or null
                    // list gives false.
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
        return try {
            val params = hashMapOf<String, String>().apply {
                put("liveId", zbId)
                put("fromType", "index")
            }
            // An unsuccessful response and an exception both give null, so callers cannot tell
            // them apart.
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

}
