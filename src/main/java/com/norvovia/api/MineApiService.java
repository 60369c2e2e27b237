/*
 * Declares the Retrofit calls behind the mine page as suspend-style methods. Each takes a trailing
 * Continuation, returns Object, and is resumed with a BaseResponse whose payload is a typed bean,
 * a raw JsonElement, an Integer or a string map. Most methods carry a fixed absolute address in
 * their HTTP annotation, while postDynamic, postDynamicMap, getDynamic and postOrderBadge take the
 * whole address at call time through @Url. GET calls send their map as query parameters. POST
 * calls send a map or a prebuilt RequestBody as the body, except checkPhoneAuthScene, which
 * form-encodes its fields. The methods share no state and need no call order.
 */
package com.norvovia.api;

import com.google.gson.JsonElement;
import com.vellevik.lib_base.network.BaseResponse;
import com.norvovia.bean.AgentCardResponseBean;
import com.norvovia.bean.AgentCenterGrayStatusBean;
import com.norvovia.bean.CheckPhoneAuthDataBean;
import com.norvovia.bean.MineAfterSalePhoneByIpBean;
import com.norvovia.bean.MineAfterSalePhonePageBean;
import com.norvovia.bean.MineMemberPayRecordPageBean;
import com.norvovia.bean.MineOrderBadgeBean;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

import kotlin.coroutines.Continuation;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * 我的页网络请求服务。
 */
public interface MineApiService {

    /**
     * Unlike postDynamicMap, the body map may hold any value type, so numbers, booleans or nested
     * maps are serialized by the configured converter instead of being forced to strings. The
     * response is left as a raw JsonElement for the caller to parse.
     */
    @POST
    Object postDynamic(@Url @NotNull String url,
                      @Body @NotNull Map<String, ? extends Object> body,
                      @NotNull Continuation<? super BaseResponse<JsonElement>> continuation);

    /**
     * 动态地址 POST，参数放在请求体中。
     */
    @POST
    Object postDynamicMap(
            @Url @NotNull String url,
            @Body @NotNull Map<String, String> params,
            @NotNull Continuation<? super BaseResponse<JsonElement>> continuation);

    /**
     * 动态地址 Query GET。
     */
    @GET
    Object getDynamic(
            @Url @NotNull String url,
            @QueryMap @NotNull Map<String, String> query,
            @NotNull Continuation<? super BaseResponse<JsonElement>> continuation);

    /**
     * Query-map GET whose payload is parsed straight into MineAfterSalePhoneByIpBean.
     */
    @GET("https://api-gw.example/health/v1/client/afterSalePhone/getPhoneByIp")
    Object getAfterSalePhoneByIp(
            @QueryMap @NotNull Map<String, String> query,
            @NotNull Continuation<? super BaseResponse<MineAfterSalePhoneByIpBean>> continuation);

    /**
     * Returns the payload as a raw JsonElement, so the caller picks out the fields itself.
     */
    @GET("https://api-gw.example/marketing/api/MemberLevel/GetUserMemberLevelInfo")
    Object getUserMemberLevelInfo(
            @QueryMap @NotNull Map<String, String> query,
            @NotNull Continuation<? super BaseResponse<JsonElement>> continuation);

    /**
     * The string map is serialized as the request body, and the paged result is parsed into
     * MineMemberPayRecordPageBean.
     */
    @POST("https://api-gw.example/marketing/api/MemberLevel/getMemberPayRecord")
    Object getMemberPayRecord(
            @Body @NotNull Map<String, String> body,
            @NotNull Continuation<? super BaseResponse<MineMemberPayRecordPageBean>> continuation);

    /**
     * Takes a prebuilt RequestBody, so the caller controls the content type and encoding of the
     * page request.
     */
    @POST("https://api-gw.example/health/v1/client/afterSalePhone/page")
    Object getAfterSalePhonePage(
            @Body @NotNull RequestBody body,
            @NotNull Continuation<? super BaseResponse<MineAfterSalePhonePageBean>> continuation);

    @GET("https://api-gw.example/marketing/api/MemberLevel/GetMemberLevelDetail")
    Object getMemberLevelDetail(
            @QueryMap @NotNull Map<String, String> query,
            @NotNull Continuation<? super BaseResponse<JsonElement>> continuation);

    /**
     * As with getAfterSalePhonePage, the caller supplies the encoded body; the reply stays a
     * JsonElement.
     */
    @POST("https://api-cpt.example/yxapi/api/v1/coupon/getusercouponbaseinfo")
    Object getUserCouponBaseInfo(
            @Body @NotNull RequestBody body,
            @NotNull Continuation<? super BaseResponse<JsonElement>> continuation);

    /**
     * Although the parameter is named query, it is sent as the request body, not as URL
     * parameters.
     */
    @POST("https://api-gw.example/integral/v1/h5/userDetail/getUserIntegralStatistics")
    Object getUserIntegralStatistics(
            @Body @NotNull Map<String, String> query,
            @NotNull Continuation<? super BaseResponse<JsonElement>> continuation);

    /**
     * 表单提交（@FieldMap）。
     */
    @FormUrlEncoded
    @POST("https://api-wx.example/liveajax/CheckPhoneAuthSceneNonLive")
    Object checkPhoneAuthScene(
            @FieldMap @NotNull Map<String, String> fields,
            @NotNull Continuation<? super BaseResponse<CheckPhoneAuthDataBean>> continuation);

    /**
     * The payload must deserialize to a single Integer; getUserLiveFocus below has the same shape.
     */
    @POST("https://api-wx.example/liveajax/getappraisenum")
    Object getAppraiseNum(
            @Body @NotNull Map<String, String> body,
            @NotNull Continuation<? super BaseResponse<Integer>> continuation);

    @POST("https://api-gw.example/generic/v1/homepage/personal/getUserLiveFocus")
    Object getUserLiveFocus(
            @Body @NotNull Map<String, String> body,
            @NotNull Continuation<? super BaseResponse<Integer>> continuation);

    @GET("https://api-user.example/api/v1/wx/indextemplate/get_user_info")
    Object getUserInfo(@QueryMap @NotNull Map<String, String> query,
                      @NotNull Continuation<? super BaseResponse<JsonElement>> continuation);

    /**
     * The payload is decoded as a map of string keys to string values.
     */
    @POST("https://api-play.example/api/live/get_site_attrs")
    Object getSiteAttrs(
            @Body @NotNull RequestBody body,
            @NotNull Continuation<? super BaseResponse<Map<String, String>>> continuation);

    @GET("https://api-gw.example/generic/v1/homepage/personal/getConfig")
    Object getPersonalConfig(
            @QueryMap @NotNull Map<String, String> query,
            @NotNull Continuation<? super BaseResponse<JsonElement>> continuation);

    @GET("https://api-gw.example/generic/common/isGray")
    Object isGray(
            @QueryMap @NotNull Map<String, String> query,
            @NotNull Continuation<? super BaseResponse<JsonElement>> continuation);

    /**
     * The static sign header is attached to every call of this method alongside the query map, and
     * the result is parsed into AgentCenterGrayStatusBean.
     */
    @Headers("sign: YOUR_SIGN_KEY")
    @GET("https://api-gw.example/health/gray/openAgentCenterAccountLogin")
    Object openAgentCenterLogin(
            @QueryMap @NotNull Map<String, String> query,
            @NotNull Continuation<? super BaseResponse<AgentCenterGrayStatusBean>> continuation);

    @POST("https://api-gw.example/health/v1/h5/agentCard/getByAgentUserId")
    Object getAgentCard(
            @Body @NotNull Map<String, String> body,
            @NotNull Continuation<? super BaseResponse<AgentCardResponseBean>> continuation);

    /**
     * The address is supplied at call time as in postDynamicMap, but the payload is parsed into
     * MineOrderBadgeBean rather than left as a JsonElement.
     */
    @POST
    Object postOrderBadge(
            @Url @NotNull String url,
            @Body @NotNull Map<String, String> body,
            @NotNull Continuation<? super BaseResponse<MineOrderBadgeBean>> continuation);

    /**
     * Query-map GET with a raw JsonElement payload, on the same pattern as getPersonalConfig.
     */
    @GET("https://api-cpt.example/home/api/Generalize/SalesManByCenter")
    Object getSalesManByCenter(@QueryMap @NotNull Map<String, String> query,
                              @NotNull Continuation<? super BaseResponse<JsonElement>> continuation);
}
