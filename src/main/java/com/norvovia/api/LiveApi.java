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

import gi.k;
import gi.l;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ji.c_2;
import ji.u_2;
import ji.w_2;
import ji.y_2;

import kotlin.coroutines.Continuation;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Every method is a Kotlin suspend function as seen from Java. The result arrives through the
 * trailing Continuation, so the Object return may be the coroutine suspension marker rather than
 * the response itself.
 */
public interface LiveApi {

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/NormalUserOneClickLoginByPhone")
    @l
    Object oneClickLoginByPhone(@k @ji.d HashMap<String, String> map, @k Continuation<? super BaseResponse<CookieBean>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/IsNewLogin")
    @l
    Object isNewLogin(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<IsNewLoginBean>> continuation);

    @ji.f("https://liveapi.videohost.example/VNLive/GetTopicAttributeByLink")
    @l
    Object getTopicAttributeByLink(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<TopicAttributeByLinkBean>> continuation);

    /**
     * The caller supplies the full target in url, so the host is decided per call. The "code"
     * value travels as its own named field beside the map entries.
     */
    @ji.e
    @ji.o()
    @l
    Object loginWithCode(@y_2 @k String url, @c_2("code") @k String code, @u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<LoginInfoEntity>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/GetTopicByVouch")
    @l
    Object getTopicByVouch(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<HistoryTopicBean>>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/IsFullscreen")
    @l
    Object isFullscreen(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<Boolean>> continuation);

    /**
     * The caller builds the RequestBody, so the body bytes and their media type come from the
     * caller rather than from a map.
     */
    @ji.o("https://zhibo-api.videohost.example/v1/app-msg-setting/save")
    @l
    Object saveMsgSetting(@ji.a_2 @k RequestBody requestBody, @k Continuation<? super BaseResponse<MsgSettingBean>> continuation);

    @ji.o("https://live-gw.videohost.example/health/v1/h5/agent/scanAppCode")
    @l
    Object scanAppCode(@ji.a_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<MsgSettingBean>> continuation);

    @ji.f("https://live-gw.videohost.example/health/v1/h5/jdt/user/hasInviteRelation")
    @l
    Object hasInviteRelation(@k Continuation<? super BaseResponse<Boolean>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/GetDomain")
    @l
    Object getDomain(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<String>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/SendAccountVerifiyCodeV3")
    @l
    Object sendAccountVerifyCode(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<?>> continuation);

    @ji.f("https://live-gw.videohost.example/generic/v1/wx/indexTemplate/get_bottomnaviga_setting")
    @l
    Object getBottomNaviGaSetting(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<BottomNaviGaSettingBean>> continuation);

    @ji.o("https://live-gw.videohost.example/health/v1/h5/jdt/user/join")
    @l
    Object joinJdt(@ji.a_2 @k HashMap<String, String> map, @k Continuation<? super BaseResponse<JoinJdtBean>> continuation);

    /**
     * The result is Response<ResponseBody> rather than BaseResponse, so the caller gets the HTTP
     * status, headers and unparsed body. The caller also chooses the target through url.
     */
    @ji.o
    @w_2
    @l
    Object downloadFile(@y_2 @k String url, @ji.a_2 @k RequestBody requestBody, @k Continuation<? super Response<ResponseBody>> continuation);

    @ji.f("https://live-gw.videohost.example/health/v1/h5/jdt/user/businessManagerInfo")
    @l
    Object getBusinessManagerInfo(@k Continuation<? super BaseResponse<BusinessManagerInfoBean>> continuation);

    /**
     * The Authorization header is passed on every call rather than taken from shared state. phone
     * and code go out as separately named fields alongside whatever the map holds.
     */
    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/BindAccountPhoneV3")
    @l
    Object bindAccountPhone(@ji.i("Authorization") @k String authorization, @c_2("phone") @k String phone, @c_2("code") @k String code, @u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<Boolean>> continuation);

    /**
     * User-Agent is an explicit per-call argument. Callers going through the DefaultImpls bridge
     * get the WebView default when they omit it.
     */
    @ji.f("https://live-play.videohost.example/api/topic/video_app_config")
    @l
    Object getVideoAppConfig(@u_2 @k Map<String, String> map, @ji.i("User-Agent") @k String userAgent, @k Continuation<? super BaseResponse<?>> continuation);

    // Default-argument bridge: mask bit 0x2 means the User-Agent was omitted and the WebView default is used
    static /* synthetic */ Object getTopicInfoDefault(LiveApi liveApi, Map map, String userAgent, Continuation continuation, int mask, Object handler) {
        // Any non-null handler aborts with UnsupportedOperationException before any argument is
        // looked at. Only null lets the call through.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getTopicInfo");
        }
        // Only bit 0x2 is examined, and map and continuation pass through unchanged whatever the
        // other bits say. With mask 0 the caller's userAgent is forwarded as given; with mask 2 it
        // is replaced even if the caller passed a non-null one.
        if ((mask & 2) != 0) {
            // String.valueOf keeps the header argument non-null. If getDefaultUserAgent returned
            // null, the header would carry the four-character text "null". The lookup runs on
            // every defaulted call, and nothing in this bridge caches it.
            userAgent = String.valueOf(WebSettings.getDefaultUserAgent(AppContextHolder2.getContext()));
        }
        // Whether defaulted or not, the call always ends at getVideoAppConfig with the same map
        // and continuation.
        return liveApi.getVideoAppConfig(map, userAgent, continuation);
    }

    @ji.f("https://live-gw.videohost.example/generic/open/appSetting/getAppBasicSetting")
    @l
    Object getAppBasicSetting(@k Continuation<? super BaseResponse<AppBasicSettingBean>> continuation);

    @ji.o("https://upgrade.videohost.example/hotfix_open/version_check")
    @l
    Object checkHotfixVersion(@ji.a_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<TinkerUpdateInfo>> continuation);

    @ji.f("https://live-gw.videohost.example/health/v1/h5/jdt/project/category/list")
    @l
    Object getJdtCategoryList(@k Continuation<? super BaseResponse<? extends List<JdtCategoryBean>>> continuation);

    @ji.o("https://live-gw.videohost.example/health/v1/h5/jdt/project/pageList")
    @l
    Object getJdtProjectPageList(@ji.a_2 @k HashMap<String, String> map, @k Continuation<? super BaseResponse<JdtProjectListBean>> continuation);

    /**
     * Unlike the other entries, this path names no scheme or host, so its host is not fixed in
     * this interface.
     */
    @ji.e
    @ji.o("/VNLive/GetAppBroadcastReminderSwitch")
    @l
    Object getBroadcastReminderSwitch(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<BroadcastReminderSwitchBean>> continuation);

    @ji.f("https://upgrade.videohost.example/upgrade_version")
    @l
    Object getUpgradeVersion(@u_2 @k HashMap<String, String> map, @k Continuation<? super BaseResponse<UpdateVersionEntity>> continuation);

    @ji.f("https://live-gw.videohost.example/health/v1/h5/jdt/shopLink")
    @l
    Object getJdtShopLink(@k Continuation<? super BaseResponse<JdtShopLinkBean>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/SendNormalUserLoginVerifiyCode")
    @l
    Object sendLoginVerifyCode(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<String>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/GetTopicViewingHistory")
    @l
    Object getTopicViewingHistory(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<HistoryTopicBean>>> continuation);

    @ji.f("https://live-gw.videohost.example/generic/v1/wx/indexTemplate/bottomnaviga")
    @l
    Object getBottomNaviga(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<Boolean>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/NormalUserLoginByPhone")
    @l
    Object loginByPhone(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<CookieBean>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/AccountChanged")
    @l
    Object accountChanged(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<CookieBean>> continuation);

    @ji.o("https://live-gw.videohost.example/health/v1/h5/jdt/getCommonAreaList")
    @l
    Object getCommonAreaList(@k Continuation<? super BaseResponse<? extends List<JdtAreaBean>>> continuation);

    /**
     * The caller supplies the full target in url and the query entries in map; no endpoint is
     * fixed here.
     */
    @ji.f
    @l
    Object getSinkConfigInfo(@y_2 @k String url, @u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<SinkConfigInfoUrlBean>> continuation);

    @ji.f("https://live-play.videohost.example/api/topic/get_native_app_gray")
    @l
    Object getNativeAppGray(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<Boolean>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/getRecentWatchedLiveRooms")
    @l
    Object getRecentWatchedLiveRooms(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<LiveItemBean>>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/GetTopicInfoByLiveUrl")
    @l
    Object getTopicInfoByLiveUrl(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<HistoryTopicBean>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/CommandRecognize")
    @l
    Object recognizeCommand(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<HistoryTopicBean>> continuation);

    @ji.o("https://liveauth.videohost.example/api/v1/login/get_wx_token")
    @l
    Object getWxToken(@ji.a_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<WxTokenBean>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/WechatAuth")
    @l
    Object wechatAuth(@k @ji.d HashMap<String, String> map, @k Continuation<? super BaseResponse<CookieBean>> continuation);

    @ji.o("https://zhibo-api.videohost.example/v1/app-msg-setting/view")
    @l
    Object viewMsgSetting(@ji.a_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<MsgSettingBean>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/IsAppMallOpen")
    @l
    Object isAppMallOpen(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<ShopSwitchBean>> continuation);

    @ji.o("https://liveapi.videohost.example/VNLive/AppMatchLink")
    @l
    Object matchAppLink(@ji.a_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<AppMatchLinkBean>> continuation);

    @ji.e
    @ji.o("https://liveapi.videohost.example/VNLive/NormalUserLoginByPhoneV2")
    @l
    Object loginByPhoneV2(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<CookieBean>> continuation);

    // Kotlin DefaultImpls holder delegating to the default-argument bridge
    final class DefaultImpls {
        /**
         * All six arguments are forwarded unchanged, so callers reaching the bridge through
         * DefaultImpls get the same User-Agent substitution and the same exception for a non-null
         * handler.
         */
        public static Object getTopicInfoDefault(LiveApi liveApi, Map map, String userAgent, Continuation continuation, int mask, Object handler) {
            return LiveApi.getTopicInfoDefault(liveApi, map, userAgent, continuation, mask, handler);
        }
    }
}
