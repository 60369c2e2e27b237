package com.norvovia.viewmodel

import com.google.gson.reflect.TypeToken
import com.vellevik.lib_base.base.mvi.BaseMviViewModel
import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.api.HomeManager
import com.norvovia.bean.TempJsonBean
import com.norvovia.utils.DataStoreUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.norvovia.utils.SiteInfoDataStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NativeHomeViewModel : BaseMviViewModel<LiveInfoUiState, NativeHomeIntent, SettingsIntent>() {

    fun getZbId(): String {
        // A missing id becomes an empty string and is still sent as zbId.
        return LiveRoomsSwitchUtils.getZBId() ?: ""
    }

    /**
     * 查询积分商品状态后，拼接 H5 地址并通过 [SettingsIntent.OpenH5] 让 UI 层跳转。
     */
    suspend fun checkPointsProduct(pointId: Int) {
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
            // Trailing slashes are trimmed so base and path join with one slash; the point id goes
            // in the path, zbId in the query.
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
        val oldVersionName = stateFlow.value.versionName
        return try {
            val result = getSiteInfo()
            if (!result.isSuccess) return null

            val newVersionName = result.dataBean?.versionName
            // A blank or unchanged version returns null and skips the write, so only real changes
            // are persisted.
            if (newVersionName.isNullOrBlank() || newVersionName == oldVersionName) {
                return null
            }

            DataStoreUtils.putString("home_version_name", newVersionName)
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
        // Beans with a null id are dropped; if two new beans share an id, toMap keeps the later
        // one.
        val map = newTempJsonBeans.mapNotNull { newBean ->
            newBean.id?.let { it to newBean }
        }.toMap()
        for (index in tempJsonBeans.indices) {
            // Entries are replaced in place, so list size and order stay the same.
            tempJsonBeans[index] = resolveTemplate(map, tempJsonBeans[index])
        }
    }

    /**
     * tempJson 是一个列表，解析失败返回空列表。
     */
    fun parseTempJsonList(tempJson: String): List<TempJsonBean> {
        return try {
            val tempJsonBeanType = object : TypeToken<List<TempJsonBean>>() {}.type
            val tempJsonBean: List<TempJsonBean>? = LenientGsonConfig.lenientGson.fromJson(tempJson, tempJsonBeanType)
            // Gson returns null for empty input, which becomes an empty list.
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
        // The day follows the device clock and time zone; dates compare as plain strings.
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val savedDate = SiteInfoDataStore.getAgentBindShowDate(agentId)
        // A missing saved date differs from today, so an agent's first check saves the date and
        // returns true.
        return when (savedDate) {
            currentDate -> false
            else -> {
                SiteInfoDataStore.saveAgentBindShowDate(agentId, currentDate)
                true
            }
        }
    }
    override fun createInitialState(): LiveInfoUiState {
      return LiveInfoUiState()
    }
}
