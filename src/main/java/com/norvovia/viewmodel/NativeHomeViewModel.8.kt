package com.norvovia.viewmodel

import com.google.gson.Gson
import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.network.BaseResponse
import com.norvovia.api.HomeManager
import com.norvovia.bean.InuseTemplateBean
import com.norvovia.bean.SiteAttributeValueCacheBean
import com.norvovia.bean.TempJsonBean
import com.norvovia.utils.DataStoreUtils
import com.norvovia.utils.LiveRoomsSwitchUtils

/**
 * Renaming these keys makes values cached under the old names unreadable.
 */
private const val KEY_HOME_TEMP_LIST = "home_temp_json_list"

private const val KEY_HOME_VERSION = "home_version_name"

private const val KEY_HOME_FOLLOW_INFO = "home_follow_info"

private const val KEY_HOME_STORE_PROTECTED = "home_store_is_protected"

private const val KEY_HOME_USER_INFO = "home_native_user_info"

class NativeHomeViewModel :
    BaseMviViewModel<LiveInfoUiState, ScanIntent, SettingsIntent>() {


    fun copyTempJsonBeans(list: List<TempJsonBean>): List<TempJsonBean> {
        val result = mutableListOf<TempJsonBean>()
        list.forEach { bean ->
            collectTemplates(
                result, bean
            )
        }

        return result

    }

    suspend fun refreshMemberStatusForTab() {
        val s = uiState.value
        // Membership is only re-checked for rooms with membership levels that show a type "31" template
        val needCheckTab = s.liveRoomInfo?.isMemberShipLevel == true && s.tempJsonList.any { it.type == "31" }

        if (needCheckTab) {
            // A null result leaves the current membership flag untouched.
            isCurrentUserMember(s.liveRoomInfo)?.let { isMember ->
                updateState {
                    // Returning the same state when the flag already matches avoids creating a new
                    // copy for an unchanged value.
                    if (isMemberShipLevel == isMember) this
                    else copy(isMemberShipLevel = isMember)
                }
            }
        }
    }

    suspend fun fetchInuseTemplate(): BaseResponse<InuseTemplateBean> {
        val params = hashMapOf<String, String>().apply {
            put("askId", "0")
            put("zbid", getZbId())
        }

        val liveRoomInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value

        // The decoration index type is requested only when decoration is on; a null room counts as
        // off.
        if (liveRoomInfo?.mNavSetting?.openDecoration == true) {
            params["indexType"] = "8"

        }

        return HomeManager.api.getInuseTemplate(params)
    }

    suspend fun saveDataToCache() {
        val state = uiState.value

        // Empty or missing values are skipped, so an earlier cached value under that key is kept
        // rather than cleared.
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

        // Written every time, so a false value overwrites a cached true.
        DataStoreUtils.putBoolean(KEY_HOME_STORE_PROTECTED, state.storeIsProtected)

        state.nativeUserInfo?.let { info ->
            DataStoreUtils.putObject(KEY_HOME_USER_INFO, info)
        }


    }

    suspend fun fetchSiteAttributeValue(): BaseResponse<SiteAttributeValueCacheBean> {
        return HomeManager.api.getSiteAttributeValue(hashMapOf("zbid" to getZbId(), "type" to "851"))
    }

}
