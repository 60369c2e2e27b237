/*
 * Declares the Retrofit endpoints for site content: site and module info, index templates and
 * bottom navigation, topic and category lists, points activities, member levels, follow state and
 * shop products. Every method ends in a Continuation, so Kotlin callers run each one as a suspend
 * function and receive a BaseResponse. Five methods take their URL at call time through @Url and
 * post form fields to it. Template and newcomer-gift data come back as an untyped JsonObject that
 * the caller reads field by field. A static bridge supplies the user id header for
 * postPrivateDomainTrafficDetail when the caller omits it.
 */
package com.norvovia.api;

import com.google.gson.JsonObject;
import com.vellevik.lib_base.network.BaseResponse;
import com.vellevik.lib_base.utils.VzanSPUtils;
import com.norvovia.bean.CategoryBean;
import com.norvovia.bean.ChannelBean;
import com.norvovia.bean.FollowInfoBean;
import com.norvovia.bean.GeneralizeruleBean;
import com.norvovia.bean.IntegralBasicBean;
import com.norvovia.bean.InuseTemplateBean;
import com.norvovia.bean.LiveRoomInfoBean;
import com.norvovia.bean.MainBottomMenuBean;
import com.norvovia.bean.MemberInfoBean;
import com.norvovia.bean.MiniVideoBean;
import com.norvovia.bean.NativeUserInfoBean;
import com.norvovia.bean.PointsMallBean;
import com.norvovia.bean.PrivateDomainTrafficSettingBean;
import com.norvovia.bean.ShopBean;
import com.norvovia.bean.SiteAttributeValueCacheBean;
import com.norvovia.bean.SiteInfoBean;
import com.norvovia.bean.SiteInfoModuleBean;
import com.norvovia.bean.StoreSettingBean;
import com.norvovia.bean.TopicBean;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import kotlin.coroutines.Continuation;

public interface SiteApi {

    /**
     * The query map becomes the GET's query string. Retrofit rejects a null key or value in it
     * when building the request.
     */
    @GET("https://live-play.videohost.example/api/live/get_site_info")
    Object getSiteInfo(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<SiteInfoBean>> continuation);

    @GET("https://live-liveapi.videohost.example/api/v1/wx/topic/get_topic_category")
    Object getTopicCategory(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<CategoryBean>>> continuation);

    /**
     * The endpoint comes wholly from the url argument, so one declaration serves whatever
     * channel-list address the caller holds. The map is form-encoded into the POST body.
     */
    @FormUrlEncoded
    @POST
    Object getChannelList(@NotNull @Url String url, @NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<ChannelBean>>> continuation);

    /**
     * The payload stays a Gson JsonObject rather than a bean, so its layout is not checked during
     * parsing. A missing field only shows up when the caller reads it. getIndexTemplateData
     * returns the same shape.
     */
    @GET("https://live-gw.videohost.example/generic/v1/wx/indexTemplate/get_use_indextemplate_data_pv")
    Object getIndexTemplateDataPv(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<JsonObject>> continuation);

    @GET("https://live-gw.videohost.example/shop/v3/H5/shop/product/getStoreSetting")
    Object getStoreSetting(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<StoreSettingBean>> continuation);

    @GET("https://live-gw.videohost.example/integral/v1/h5/activity/getMainIntegralActivityList")
    Object getMainIntegralActivityList(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<PointsMallBean>>> continuation);

    /**
     * Returns ids as plain strings, the same list-of-String shape as getShowTpIds and
     * getMainPageProductIds.
     */
    @GET("https://live-gw.videohost.example/health/v1/h5/livePage/getCategoryVisibleTpIds")
    Object getCategoryVisibleTpIds(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<String>>> continuation);

    @GET("https://live-gw.videohost.example/health/v1/h5/livePage/getAgentTp")
    Object getAgentTopics(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<TopicBean>>> continuation);

    @GET("https://live-gw.videohost.example/generic/v1/wx/indexTemplate/get_inusetemplate")
    Object getInuseTemplate(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<InuseTemplateBean>> continuation);

    @GET("https://live-gw.videohost.example/health/v1/h5/livePage/getMicroPageTp")
    Object getMicroPageTopics(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<TopicBean>>> continuation);

    /**
     * Uses the same pattern as getChannelList, a form post to a URL given at call time, with items
     * parsed into TopicBean, the type getAgentTopics and getMicroPageTopics also return.
     */
    @FormUrlEncoded
    @POST
    Object getTopicList(@NotNull @Url String url, @NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<TopicBean>>> continuation);

    /**
     * The BaseResponse<Object> result leaves the payload type open. Callers can rely on the wrapper
     * fields but must not assume any particular data shape.
     */
    @FormUrlEncoded
    @POST
    Object postToUrl(@NotNull @Url String url, @NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<Object>> continuation);

    @GET("https://live-liveapi.videohost.example/api/v1/siteinfo/get_site_attribute_value_cache")
    Object getSiteAttributeValueCache(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<SiteAttributeValueCacheBean>> continuation);

    @GET("https://live-gw.videohost.example/generic/v1/wx/indexTemplate/get_use_indextemplate_data")
    Object getIndexTemplateData(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<JsonObject>> continuation);

    @GET("https://live-gw.videohost.example/health/v1/h5/livePage/getShowTpIds")
    Object getShowTpIds(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<String>>> continuation);

    @FormUrlEncoded
    @POST
    Object getCategoryList(@NotNull @Url String url, @NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<CategoryBean>>> continuation);

    @GET("https://live-liveapi.videohost.example/api/v1/wx/indextemplate/get_siteinfomodule_data")
    Object getSiteInfoModuleData(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<SiteInfoModuleBean>> continuation);

    @GET("https://live-gw.videohost.example/generic/v1/wx/indexTemplate/bottomnaviga_info")
    Object getBottomNaviBarInfo(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<MainBottomMenuBean>> continuation);

    @GET("https://live-gw.videohost.example/health/v1/h5/customer/getFollowInfo")
    Object getFollowInfo(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<FollowInfoBean>> continuation);

    /**
     * This body map is typed Map<String, Object>, unlike every other body map in this interface.
     * Values such as numbers or lists can therefore be sent, and the converter serializes them as
     * they are.
     */
    @POST("https://live-gw.videohost.example/marketing/api/MemberLevel/CheckMemberInfoByIds")
    Object checkMemberInfoByIds(@Body @NotNull Map<String, Object> map, @NotNull Continuation<? super BaseResponse<List<MemberInfoBean>>> continuation);

    @GET("https://live-cptapi.videohost.example/home/api/Generalize/SiteInfoById")
    Object getSiteInfoById(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<LiveRoomInfoBean>> continuation);

    @GET("https://live-gw.videohost.example/health/v1/h5/newcomer/gift/activity/info")
    Object getNewcomerGiftActivityInfo(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<JsonObject>> continuation);

    @POST("https://live-gw.videohost.example/integral/v1/h5/activity/checkIntegralActivity")
    Object checkIntegralActivity(@Body @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<Object>> continuation);

    @GET("https://live-gw.videohost.example/integral/v1/h5/basic/getIntegralBasic")
    Object getIntegralBasic(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<IntegralBasicBean>> continuation);

    @POST("https://live-gw.videohost.example/health/v1/h5/newcomer/gift/activity/userState")
    Object postNewcomerGiftUserState(@Body @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<JsonObject>> continuation);

    @GET("https://live-cptapi.videohost.example/home/api/Generalize/Generalizerule")
    Object getGeneralizeRule(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<GeneralizeruleBean>> continuation);

    @POST("https://live-gw.videohost.example/health/v1/h5/customer/bindAgent")
    Object bindAgent(@Body @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<Object>> continuation);

    @GET("https://shop.videohost.example/api/v2/product/getproductlistbyindex")
    Object getProductListByIndex(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<ShopBean>>> continuation);

    @FormUrlEncoded
    @POST("https://wx.videohost.example/liveajax/savefocus")
    Object saveFocus(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<Object>> continuation);

    /**
     * The user id travels in a zbvz-userid header set per call rather than in the body map. Kotlin
     * callers that leave it out get the stored id through the static bridge below.
     */
    @POST("https://wx.videohost.example/marketing/wx/v1/public/private_domain/drainage/detail")
    Object postPrivateDomainTrafficDetail(@Body @NotNull Map<String, String> map, @Header("zbvz-userid") @NotNull String userId, @NotNull Continuation<? super BaseResponse<PrivateDomainTrafficSettingBean>> continuation);

    // Default-argument bridge: mask bit 0x2 means the user id header was omitted and the stored one is used
    static /* synthetic */ Object postPrivateDomainTrafficDetailDefault(SiteApi siteApi, Map map, String userId, Continuation continuation, int mask, Object handler) {
        // A non-null handler means a super call with defaults, which the bridge refuses by
        // throwing before any request is made.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: postPrivateDomainTrafficDetail");
        }
        // Bit 1 of the mask stands for the second parameter, userId. For example, mask 2 gives 2 &
        // 2 = 2, so the stored id replaces the argument. Mask 0 gives 0, so the passed id is used.
        if ((mask & 2) != 0) {
            // The id is read at call time, so the header carries whatever getEncryId returns when
            // the request is built, not when the service was created.
            userId = VzanSPUtils.INSTANCE.getEncryId();
        }
        // Issues the request with the resolved header, passing the map and Continuation through
        // unchanged.
        return siteApi.postPrivateDomainTrafficDetail(map, userId, continuation);
    }

    @GET("https://live-gw.videohost.example/shop/v3/H5/shop/product/getMainPageProductIds")
    Object getMainPageProductIds(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<String>>> continuation);

    /**
     * Another form post to a URL given at call time, with the reply parsed into MiniVideoBean
     * items.
     */
    @FormUrlEncoded
    @POST
    Object getMiniVideoList(@NotNull @Url String url, @NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<MiniVideoBean>>> continuation);

    @GET("https://live-liveapi.videohost.example/api/v1/wx/indextemplate/get_user_info")
    Object getNativeUserInfo(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<NativeUserInfoBean>> continuation);

    /**
     * A native page's visit report. No file of the app names its endpoint: the path on the API host
     * is a placeholder.
     */
    @POST("nativepage/visit")
    Object reportPageVisit(@Body @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<Object>> continuation);

    // Kotlin DefaultImpls holder delegating to the default-argument bridge
    final class DefaultImpls {
        /**
         * Forwards every argument unchanged to the static bridge, so its mask and handler rules
         * hold through this entry point too.
         */
        public static Object postPrivateDomainTrafficDetailDefault(SiteApi siteApi, Map map, String userId, Continuation continuation, int mask, Object handler) {
            return SiteApi.postPrivateDomainTrafficDetailDefault(siteApi, map, userId, continuation, mask, handler);
        }
    }
}
