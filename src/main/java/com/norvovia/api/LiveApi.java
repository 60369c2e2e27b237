/*
 * Declares the Retrofit endpoints the app uses for login, account binding, topic lookups and
 * viewing history, settings, upgrade checks and file downloads. Every method ends in a
 * Continuation, so Kotlin callers invoke each one as a suspend function and Retrofit delivers the
 * parsed result through it. Results come wrapped in BaseResponse with a typed payload, except
 * downloadFile, which yields the raw Response. Inputs travel one of three ways: form fields from a
 * @FieldMap, a body built from a Map or RequestBody, or a query string from a @QueryMap. The
 * interface holds no state; its static bridge fills in a default User-Agent for getVideoAppConfig.
 */
package com.norvovia.api;

import android.webkit.WebSettings;

import com.vellevik.lib_base.base.AppContextHolder2;
import com.vellevik.lib_base.bean.AppBasicSettingBean;
import com.vellevik.lib_base.bean.BottomNaviGaSettingBean;
import com.vellevik.lib_base.bean.CookieBean;
import com.vellevik.lib_base.bean.LiveItemBean;
import com.vellevik.lib_base.bean.MsgSettingBean;
import com.vellevik.lib_base.bean.ShopSwitchBean;
import com.vellevik.lib_base.network.BaseResponse;
import com.norvovia.bean.AppMatchLinkBean;
import com.norvovia.bean.BroadcastReminderSwitchBean;
import com.norvovia.bean.BusinessManagerInfoBean;
import com.norvovia.bean.HistoryTopicBean;
import com.norvovia.bean.IsNewLoginBean;
import com.norvovia.bean.JdtAreaBean;
import com.norvovia.bean.JdtCategoryBean;
import com.norvovia.bean.JdtProjectListBean;
import com.norvovia.bean.JdtShopLinkBean;
import com.norvovia.bean.JoinJdtBean;
import com.norvovia.bean.LoginInfoEntity;
import com.norvovia.bean.TinkerUpdateInfo;
import com.norvovia.bean.TopicAttributeByLinkBean;
import com.norvovia.bean.UpdateVersionEntity;
import com.norvovia.bean.WxTokenBean;
import com.norvovia.uploadtool.SinkConfigInfoUrlBean;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import kotlin.coroutines.Continuation;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

public interface LiveApi {

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/NormalUserOneClickLoginByPhone")
    Object oneClickLoginByPhone(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<CookieBean>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/IsNewLogin")
    Object isNewLogin(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<IsNewLoginBean>> continuation);

    @GET("https://liveapi.videohost.example/VNLive/GetTopicAttributeByLink")
    Object getTopicAttributeByLink(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<TopicAttributeByLinkBean>> continuation);

    @FormUrlEncoded
    @POST
    Object loginWithCode(@Url @NotNull String url, @Field("code") @NotNull String code, @QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<LoginInfoEntity>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/GetTopicByVouch")
    Object getTopicByVouch(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<HistoryTopicBean>>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/IsFullscreen")
    Object isFullscreen(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<Boolean>> continuation);

    /**
     * A prebuilt RequestBody is sent as it is, with the media type the caller gave it, so no
     * converter touches it.
     */
    @POST("https://zhibo-api.videohost.example/v1/app-msg-setting/save")
    Object saveMsgSetting(@Body @NotNull RequestBody requestBody, @NotNull Continuation<? super BaseResponse<MsgSettingBean>> continuation);

    /**
     * Unlike the form endpoints, this map goes through the Retrofit converter and is sent as one
     * serialized body, not as form fields.
     */
    @POST("https://live-gw.videohost.example/health/v1/h5/agent/scanAppCode")
    Object scanAppCode(@Body @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<MsgSettingBean>> continuation);

    @GET("https://live-gw.videohost.example/health/v1/h5/jdt/user/hasInviteRelation")
    Object hasInviteRelation(@NotNull Continuation<? super BaseResponse<Boolean>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/GetDomain")
    Object getDomain(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<String>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/SendAccountVerifiyCodeV3")
    Object sendAccountVerifyCode(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<Object>> continuation);

    @GET("https://live-gw.videohost.example/generic/v1/wx/indexTemplate/get_bottomnaviga_setting")
    Object getBottomNaviGaSetting(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<BottomNaviGaSettingBean>> continuation);

    @POST("https://live-gw.videohost.example/health/v1/h5/jdt/user/join")
    Object joinJdt(@Body @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<JoinJdtBean>> continuation);

    @POST
    @Streaming
    Object downloadFile(@Url @NotNull String url, @Body @NotNull RequestBody requestBody, @NotNull Continuation<? super Response<ResponseBody>> continuation);

    @GET("https://live-gw.videohost.example/health/v1/h5/jdt/user/businessManagerInfo")
    Object getBusinessManagerInfo(@NotNull Continuation<? super BaseResponse<BusinessManagerInfoBean>> continuation);

    /**
     * The Authorization header comes from the argument on each call rather than from a fixed
     * annotation value. Phone and code go as form fields, and the map goes as query parameters.
     */
    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/BindAccountPhoneV3")
    Object bindAccountPhone(@Header("Authorization") @NotNull String authorization, @Field("phone") @NotNull String phone, @Field("code") @NotNull String code, @QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<Boolean>> continuation);

    /**
     * The User-Agent argument sets that header for this one request. Kotlin callers that omit it
     * go through the static bridge below, which supplies the default WebView User-Agent.
     */
    @GET("https://live-play.videohost.example/api/topic/video_app_config")
    Object getVideoAppConfig(@QueryMap @NotNull Map<String, String> map, @Header("User-Agent") @NotNull String userAgent, @NotNull Continuation<? super BaseResponse<Object>> continuation);

    // Default-argument bridge: mask bit 0x2 means the User-Agent was omitted and the WebView default is used
    static /* synthetic */ Object getTopicInfoDefault(LiveApi liveApi, Map map, String userAgent, Continuation continuation, int mask, Object handler) {
        // A non-null handler marks a super call with defaults, which this bridge cannot serve, so
        // it throws before any request is made.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getTopicInfo");
        }
        // Bit 1 of the mask stands for the second parameter, userAgent. For example, mask 2 gives
        // 2 & 2 = 2, so the default is fetched. Mask 0 gives 0, so the caller's value is kept.
        if ((mask & 2) != 0) {
            // The default comes from WebSettings.getDefaultUserAgent with the context from
            // AppContextHolder2.getContext(), and it is looked up again on every call that uses
            // the default. String.valueOf keeps the argument non-null, so a null result would be
            // sent as the text null.
            userAgent = String.valueOf(WebSettings.getDefaultUserAgent(AppContextHolder2.getContext()));
        }
        // The request issued is getVideoAppConfig, with the map and Continuation passed through
        // unchanged.
        return liveApi.getVideoAppConfig(map, userAgent, continuation);
    }

    @GET("https://live-gw.videohost.example/generic/open/appSetting/getAppBasicSetting")
    Object getAppBasicSetting(@NotNull Continuation<? super BaseResponse<AppBasicSettingBean>> continuation);

    @POST("https://upgrade.videohost.example/hotfix_open/version_check")
    Object checkHotfixVersion(@Body @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<TinkerUpdateInfo>> continuation);

    @GET("https://live-gw.videohost.example/health/v1/h5/jdt/project/category/list")
    Object getJdtCategoryList(@NotNull Continuation<? super BaseResponse<List<JdtCategoryBean>>> continuation);

    @POST("https://live-gw.videohost.example/health/v1/h5/jdt/project/pageList")
    Object getJdtProjectPageList(@Body @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<JdtProjectListBean>> continuation);

    /**
     * This is the only annotation path here that is not an absolute URL. The leading slash makes
     * Retrofit resolve it against the host of the configured base URL and drop any path the base
     * URL has. The destination therefore depends on which Retrofit instance created the service.
     */
    @FormUrlEncoded
    @POST("/VNLive/GetAppBroadcastReminderSwitch")
    Object getBroadcastReminderSwitch(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<BroadcastReminderSwitchBean>> continuation);

    @GET("https://upgrade.videohost.example/upgrade_version")
    Object getUpgradeVersion(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<UpdateVersionEntity>> continuation);

    @GET("https://live-gw.videohost.example/health/v1/h5/jdt/shopLink")
    Object getJdtShopLink(@NotNull Continuation<? super BaseResponse<JdtShopLinkBean>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/SendNormalUserLoginVerifiyCode")
    Object sendLoginVerifyCode(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<String>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/GetTopicViewingHistory")
    Object getTopicViewingHistory(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<HistoryTopicBean>>> continuation);

    @GET("https://live-gw.videohost.example/generic/v1/wx/indexTemplate/bottomnaviga")
    Object getBottomNaviga(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<Boolean>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/NormalUserLoginByPhone")
    Object loginByPhone(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<CookieBean>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/AccountChanged")
    Object accountChanged(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<CookieBean>> continuation);

    /**
     * This POST has no body parameter, so Retrofit sends it with an empty body.
     */
    @POST("https://live-gw.videohost.example/health/v1/h5/jdt/getCommonAreaList")
    Object getCommonAreaList(@NotNull Continuation<? super BaseResponse<List<JdtAreaBean>>> continuation);

    /**
     * The caller supplies the full URL, and the map entries are appended to it as query parameters
     * after any query it already has.
     */
    @GET
    Object getSinkConfigInfo(@Url @NotNull String url, @QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<SinkConfigInfoUrlBean>> continuation);

    @GET("https://live-play.videohost.example/api/topic/get_native_app_gray")
    Object getNativeAppGray(@QueryMap @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<Boolean>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/getRecentWatchedLiveRooms")
    Object getRecentWatchedLiveRooms(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<List<LiveItemBean>>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/GetTopicInfoByLiveUrl")
    Object getTopicInfoByLiveUrl(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<HistoryTopicBean>> continuation);

    /**
     * Like getTopicInfoByLiveUrl, this returns a single HistoryTopicBean, whereas
     * getTopicViewingHistory and getTopicByVouch return a list of them.
     */
    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/CommandRecognize")
    Object recognizeCommand(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<HistoryTopicBean>> continuation);

    @POST("https://liveauth.videohost.example/api/v1/login/get_wx_token")
    Object getWxToken(@Body @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<WxTokenBean>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/WechatAuth")
    Object wechatAuth(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<CookieBean>> continuation);

    @POST("https://zhibo-api.videohost.example/v1/app-msg-setting/view")
    Object viewMsgSetting(@Body @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<MsgSettingBean>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/IsAppMallOpen")
    Object isAppMallOpen(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<ShopSwitchBean>> continuation);

    /**
     * It shares the VNLive path with the form-encoded calls, but this one sends its map as a
     * converted body, so the server receives a serialized object rather than form fields.
     */
    @POST("https://liveapi.videohost.example/VNLive/AppMatchLink")
    Object matchAppLink(@Body @NotNull Map<String, String> map, @NotNull Continuation<? super BaseResponse<AppMatchLinkBean>> continuation);

    @FormUrlEncoded
    @POST("https://liveapi.videohost.example/VNLive/NormalUserLoginByPhoneV2")
    Object loginByPhoneV2(@NotNull @FieldMap Map<String, String> map, @NotNull Continuation<? super BaseResponse<CookieBean>> continuation);

    // Kotlin DefaultImpls holder delegating to the default-argument bridge
    final class DefaultImpls {
        /**
         * Forwards every argument unchanged to the interface's static bridge, so the mask and
         * handler rules above apply through this entry point too.
         */
        public static Object getTopicInfoDefault(LiveApi liveApi, Map map, String userAgent, Continuation continuation, int mask, Object handler) {
            return LiveApi.getTopicInfoDefault(liveApi, map, userAgent, continuation, mask, handler);
        }
    }
}
