/*
 * Each method is a thin suspend wrapper that moves to Dispatchers.IO. It then forwards either to
 * the shared SiteApi proxy or to a helper function of the same package. Proxy calls mostly pass
 * the map through HttpParamsUtils.getHttpParams first; helper calls get the map as given,
 * sometimes copied into a map with nullable values.
 */
package com.norvovia.api

import com.google.gson.JsonObject
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.NetWorkHttpManager
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.FollowInfoBean
import com.norvovia.bean.GeneralizeruleBean
import com.norvovia.bean.IntegralBasicBean
import com.norvovia.bean.InuseTemplateBean
import com.norvovia.bean.LiveRoomInfoBean
import com.norvovia.bean.MainBottomMenuBean
import com.norvovia.bean.MemberInfoBean
import com.norvovia.bean.NativeUserInfoBean
import com.norvovia.bean.PointsMallBean
import com.norvovia.bean.PrivateDomainTrafficSettingBean
import com.norvovia.bean.ShopBean
import com.norvovia.bean.SiteInfoBean
import com.norvovia.bean.SiteInfoModuleBean
import com.norvovia.bean.SiteAttributeValueCacheBean
import com.norvovia.bean.StoreSettingBean
import com.norvovia.bean.TopicBean
import com.norvovia.utils.HttpParamsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * The site and home-page API (SiteApi) for the native home, the bottom menu and the follow-us
 * popup. Each call adds the common parameters and runs on the IO dispatcher. The calls with an
 * error-handled body of their own (the *Request / *Response helpers) return failures as an error
 * response; the others throw as Retrofit does.
 */
object HomeManager {

    /**
     * The proxy is created by NetWorkHttpManager on first access and reused by every later call.
     */
    val api: SiteApi by lazy { NetWorkHttpManager.create(SiteApi::class.java) }

    suspend fun getSiteInfo(map: HashMap<String, String>): BaseResponse<SiteInfoBean> = withContext(Dispatchers.IO) {
        api.getSiteInfo(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getLiveRoomInfo(map: HashMap<String, String>): BaseResponse<LiveRoomInfoBean> = withContext(Dispatchers.IO) {
        // The map goes to the helper unchanged, without getHttpParams here.
        requestSiteInfoById(map)
    }

    suspend fun getSiteInfoModule(map: HashMap<String, String>): BaseResponse<SiteInfoModuleBean> = withContext(Dispatchers.IO) {
        requestSiteInfoModuleData(map)
    }

    suspend fun getStoreSetting(map: HashMap<String, String>): BaseResponse<StoreSettingBean> = withContext(Dispatchers.IO) {
        requestStoreSetting(map)
    }

    suspend fun getUserInfo(map: HashMap<String, String>): BaseResponse<NativeUserInfoBean> = withContext(Dispatchers.IO) {
        api.getNativeUserInfo(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getFollowInfo(map: HashMap<String, String>): BaseResponse<FollowInfoBean> = withContext(Dispatchers.IO) {
        // The copy only retypes the values as nullable, as the helper takes them; the caller's map
        // is a different object from the one the helper receives.
        getFollowInfoResponse(HashMap<String, String?>(map))
    }

    suspend fun getInuseTemplate(map: HashMap<String, String>): BaseResponse<InuseTemplateBean> = withContext(Dispatchers.IO) {
        getInuseTemplateResponse(HashMap<String, String?>(map))
    }

    suspend fun fetchIndexTemplate(map: HashMap<String, String>): BaseResponse<JsonObject> = withContext(Dispatchers.IO) {
        // The template comes back as an untyped JsonObject for the caller to read.
        api.getIndexTemplateData(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getIndexTemplateDataPv(map: HashMap<String, String>): BaseResponse<JsonObject> = withContext(Dispatchers.IO) {
        api.getIndexTemplateDataPv(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getGeneralizeRule(map: HashMap<String, String>): BaseResponse<GeneralizeruleBean> = withContext(Dispatchers.IO) {
        getGeneralizeruleResponse(HashMap<String, String?>(map))
    }

    suspend fun getSiteAttributeValue(map: HashMap<String, String>): BaseResponse<SiteAttributeValueCacheBean> = withContext(Dispatchers.IO) {
        api.getSiteAttributeValueCache(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getCategoryVisibleTpIds(map: HashMap<String, String>): BaseResponse<List<String>> = withContext(Dispatchers.IO) {
        api.getCategoryVisibleTpIds(HttpParamsUtils.getHttpParams(map))
    }

    /**
     * The ids of the agent's topics that its show rule lets through.
     */
    suspend fun getAgentShowRuleList(map: HashMap<String, String>): BaseResponse<List<String>> = withContext(Dispatchers.IO) {
        api.getShowTpIds(HttpParamsUtils.getHttpParams(map))
    }

    /**
     * The topics of the agent's exclusive live component.
     */
    suspend fun getExclusiveLiveList(map: HashMap<String, String>): BaseResponse<List<TopicBean>> = withContext(Dispatchers.IO) {
        api.getAgentTopics(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun checkMemberInfoByIds(map: Map<String, Any>): BaseResponse<List<MemberInfoBean>> = withContext(Dispatchers.IO) {
        // Unlike most calls, this map goes out without getHttpParams and may hold values of any
        // type.
        api.checkMemberInfoByIds(map)
    }

    suspend fun bindAgent(map: HashMap<String, String>): BaseResponse<*> = withContext(Dispatchers.IO) {
        api.bindAgent(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun focusLive(map: HashMap<String, String>): BaseResponse<*> = withContext(Dispatchers.IO) {
        api.saveFocus(HttpParamsUtils.getHttpParams(map))
    }

    /**
     * Sent with the user's encrypted id as the zbvz-userid header.
     */
    suspend fun postPrivateDomainTrafficDetail(map: HashMap<String, String>): BaseResponse<PrivateDomainTrafficSettingBean> = withContext(Dispatchers.IO) {
        // The encrypted id is read from VzanSPUtils at each call, so it follows the user currently
        // stored.
        api.postPrivateDomainTrafficDetail(HttpParamsUtils.getHttpParams(map), VzanSPUtils.getEncryId())
    }

    suspend fun getShopList(map: HashMap<String, String?>): BaseResponse<List<ShopBean>> = withContext(Dispatchers.IO) {
        // The only method taking nullable values directly; the map goes straight to getHttpParams.
        api.getProductListByIndex(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getAgentProductIds(map: HashMap<String, String>): BaseResponse<List<String>> = withContext(Dispatchers.IO) {
        // The helper gets the raw map, without getHttpParams here.
        getMainPageProductIdsRequest(map)
    }

    suspend fun queryPointProductStatus(map: HashMap<String, String>): BaseResponse<*> = withContext(Dispatchers.IO) {
        api.checkIntegralActivity(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getPointsMallGoods(map: HashMap<String, String>): BaseResponse<List<PointsMallBean>> = withContext(Dispatchers.IO) {
        // The helper gets the raw map, without getHttpParams here.
        getMainIntegralActivityListRequest(map)
    }

    suspend fun getPointsMallBasic(map: HashMap<String, String>): BaseResponse<IntegralBasicBean> = withContext(Dispatchers.IO) {
        getIntegralBasicResponse(HashMap<String, String?>(map))
    }

    /**
     * Only the zbId is passed; no parameter map is built here.
     */
    suspend fun getMainBottomMenu(zbId: String): BaseResponse<MainBottomMenuBean> = withContext(Dispatchers.IO) {
        getMainBottomNavigationInfoResponse(zbId)
    }

    /**
     * A native page's visit report, sent to the placeholder path of SiteApi.reportPageVisit.
     */
    suspend fun reportPageVisit(params: Map<String, String>): BaseResponse<Any> = withContext(Dispatchers.IO) {
        // The params go out exactly as given, without getHttpParams.
        api.reportPageVisit(params)
    }
}
