/*
 * Wraps the mine-page requests as suspend functions that return the server's BaseResponse. Most
 * calls send the room id as "zbId" in a parameter map. getUserInfo names that id "liveId" instead,
 * and getCoupons posts it in a JSON body rather than a map.
 */
package com.norvovia.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.NetWorkHttpManager
import com.norvovia.bean.AgentCardResponseBean
import com.norvovia.utils.HttpParamsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The "mine" page API (MineApiService): the page's menu config, the user, coupons, points, member
 * level, likes and followed lives, and the followed agent's card. Each call adds the common
 * parameters and runs on the IO dispatcher.
 */
object MineManager {

    /**
     * Created through NetWorkHttpManager on first use; the default lazy lock gives every call the
     * same service instance.
     */
    private val api: MineApiService by lazy { NetWorkHttpManager.create(MineApiService::class.java) }

    /**
     * This is the parameter map most calls share: the live id under "zbId", plus whatever
     * HttpParamsUtils.getHttpParams adds.
     */
    private fun room(liveId: String): Map<String, String> = HttpParamsUtils.getHttpParams(mapOf("zbId" to liveId))

    suspend fun getConfig(liveId: String): BaseResponse<JsonElement> = withContext(Dispatchers.IO) {
        api.getPersonalConfig(room(liveId))
    }

    /**
     * Unlike the other calls, this one keys the room id as "liveId", not "zbId".
     */
    suspend fun getUserInfo(liveId: String): BaseResponse<JsonElement> = withContext(Dispatchers.IO) {
        api.getUserInfo(HttpParamsUtils.getHttpParams(mapOf("liveId" to liveId)))
    }

    /**
     * couponShowType lists the coupon kinds the page shows; it is sent joined with commas.
     */
    suspend fun getCoupons(liveId: String, couponShowType: List<String>): BaseResponse<JsonElement> = withContext(Dispatchers.IO) {
        // Every field room() yields becomes a JSON property, so the body carries the common
        // parameters too.
        val body = JsonObject().apply {
            room(liveId).forEach { (key, value) -> addProperty(key, value) }
            // For example, listOf("1", "3") is sent as "1,3", and an empty list is sent as an
            // empty string.
            addProperty("couponShowType", couponShowType.joinToString(","))
        }
        // The body is posted as UTF-8 JSON, not as a query map.
        api.getUserCouponBaseInfo(body.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
    }

    suspend fun getIntegral(liveId: String): BaseResponse<JsonElement> = withContext(Dispatchers.IO) {
        api.getUserIntegralStatistics(room(liveId))
    }

    suspend fun getMemberLevelInfo(liveId: String): BaseResponse<JsonElement> = withContext(Dispatchers.IO) {
        api.getUserMemberLevelInfo(room(liveId))
    }

    suspend fun getMemberLevels(liveId: String): BaseResponse<JsonElement> = withContext(Dispatchers.IO) {
        api.getMemberLevelDetail(room(liveId))
    }

    /**
     * The answer's data is read as an Int count rather than as JSON.
     */
    suspend fun getAppraiseNum(liveId: String): BaseResponse<Int> = withContext(Dispatchers.IO) {
        api.getAppraiseNum(room(liveId))
    }

    suspend fun getUserLiveFocus(liveId: String): BaseResponse<Int> = withContext(Dispatchers.IO) {
        api.getUserLiveFocus(room(liveId))
    }

    /**
     * This is the only call keyed by an agent; the agent id and the room id go in one map.
     */
    suspend fun getByAgentUserId(agentId: String, zbId: String): BaseResponse<AgentCardResponseBean> = withContext(Dispatchers.IO) {
        api.getAgentCard(HttpParamsUtils.getHttpParams(mapOf("agentId" to agentId, "zbId" to zbId)))
    }
}
