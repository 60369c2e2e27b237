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

import gi.k;
import gi.l;

import java.util.List;
import java.util.Map;

import ji.e;
import ji.i;
import ji.o;
import ji.u_2;
import ji.y_2;

import kotlin.coroutines.Continuation;

/**
 * Every method is a Kotlin suspend function as seen from Java. The result arrives through the
 * trailing Continuation, and the Object return may be the suspension marker instead of the value.
 */
public interface SiteApi {

    @ji.f("https://live-play.videohost.example/api/live/get_site_info")
    @l
    Object getSiteInfo(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<SiteInfoBean>> continuation);

    @ji.f("https://live-liveapi.videohost.example/api/v1/wx/topic/get_topic_category")
    @l
    Object getTopicCategory(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<CategoryBean>>> continuation);

    /**
     * The caller supplies the full target in url, so one declaration serves any endpoint that
     * returns a ChannelBean list.
     */
    @ji.e
    @ji.o
    @l
    Object getChannelList(@k @y_2 String url, @k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<ChannelBean>>> continuation);

    /**
     * The payload stays a Gson JsonObject, so the caller reads fields by name and no schema is
     * checked at parse time.
     */
    @ji.f("https://live-gw.videohost.example/generic/v1/wx/indexTemplate/get_use_indextemplate_data_pv")
    @l
    Object getIndexTemplateDataPv(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<JsonObject>> continuation);

    @ji.f("https://live-gw.videohost.example/shop/v3/H5/shop/product/getStoreSetting")
    @l
    Object getStoreSetting(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<StoreSettingBean>> continuation);

    @ji.f("https://live-gw.videohost.example/integral/v1/h5/activity/getMainIntegralActivityList")
    @l
    Object getMainIntegralActivityList(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<PointsMallBean>>> continuation);


    @ji.f("https://live-gw.videohost.example/health/v1/h5/livePage/getCategoryVisibleTpIds")
    @l
    Object getCategoryVisibleTpIds(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<String>>> continuation);

    @ji.f("https://live-gw.videohost.example/health/v1/h5/livePage/getAgentTp")
    @l
    Object getAgentTopics(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<TopicBean>>> continuation);

    @ji.f("https://live-gw.videohost.example/generic/v1/wx/indexTemplate/get_inusetemplate")
    @l
    Object getInuseTemplate(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<InuseTemplateBean>> continuation);

    @ji.f("https://live-gw.videohost.example/health/v1/h5/livePage/getMicroPageTp")
    @l
    Object getMicroPageTopics(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<TopicBean>>> continuation);

    /**
     * As with getChannelList, the target comes from url, and only the element type of the returned
     * list differs.
     */
    @e
    @o
    @l
    Object getTopicList(@k @y_2 String url, @k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<TopicBean>>> continuation);

    /**
     * The BaseResponse<?> result leaves the payload type open. Callers can rely on the wrapper
     * fields but must not assume any particular data shape.
     */
    @e
    @o
    @l
    Object postToUrl(@k @y_2 String url, @k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<?>> continuation);

    @ji.f("https://live-liveapi.videohost.example/api/v1/siteinfo/get_site_attribute_value_cache")
    @l
    Object getSiteAttributeValueCache(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<SiteAttributeValueCacheBean>> continuation);

    @ji.f("https://live-gw.videohost.example/generic/v1/wx/indexTemplate/get_use_indextemplate_data")
    @l
    Object getIndexTemplateData(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<JsonObject>> continuation);

    @ji.f("https://live-gw.videohost.example/health/v1/h5/livePage/getShowTpIds")
    @l
    Object getShowTpIds(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<String>>> continuation);

    @e
    @o
    @l
    Object getCategoryList(@k @y_2 String url, @k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<CategoryBean>>> continuation);

    @ji.f("https://live-liveapi.videohost.example/api/v1/wx/indextemplate/get_siteinfomodule_data")
    @l
    Object getSiteInfoModuleData(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<SiteInfoModuleBean>> continuation);

    @ji.f("https://live-gw.videohost.example/generic/v1/wx/indexTemplate/bottomnaviga_info")
    @l
    Object getBottomNaviBarInfo(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<MainBottomMenuBean>> continuation);

    @ji.f("https://live-gw.videohost.example/health/v1/h5/customer/getFollowInfo")
    @l
    Object getFollowInfo(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<FollowInfoBean>> continuation);

    /**
     * This is the only map here with Object values, so entries may be lists or numbers rather than
     * strings.
     */
    @ji.o("https://live-gw.videohost.example/marketing/api/MemberLevel/CheckMemberInfoByIds")
    @l
    Object checkMemberInfoByIds(@ji.a_2 @k Map<String, Object> map, @k Continuation<? super BaseResponse<? extends List<MemberInfoBean>>> continuation);

    @ji.f("https://live-cptapi.videohost.example/home/api/Generalize/SiteInfoById")
    @l
    Object getSiteInfoById(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<LiveRoomInfoBean>> continuation);

    @ji.f("https://live-gw.videohost.example/health/v1/h5/newcomer/gift/activity/info")
    @l
    Object getNewcomerGiftActivityInfo(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<JsonObject>> continuation);

    @ji.o("https://live-gw.videohost.example/integral/v1/h5/activity/checkIntegralActivity")
    @l
    Object checkIntegralActivity(@ji.a_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<?>> continuation);

    @ji.f("https://live-gw.videohost.example/integral/v1/h5/basic/getIntegralBasic")
    @l
    Object getIntegralBasic(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<IntegralBasicBean>> continuation);

    @ji.o("https://live-gw.videohost.example/health/v1/h5/newcomer/gift/activity/userState")
    @l
    Object postNewcomerGiftUserState(@ji.a_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<JsonObject>> continuation);

    @ji.f("https://live-cptapi.videohost.example/home/api/Generalize/Generalizerule")
    @l
    Object getGeneralizeRule(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<GeneralizeruleBean>> continuation);

    @ji.o("https://live-gw.videohost.example/health/v1/h5/customer/bindAgent")
    @l
    Object bindAgent(@ji.a_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<?>> continuation);

    @ji.f("https://shop.videohost.example/api/v2/product/getproductlistbyindex")
    @l
    Object getProductListByIndex(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<ShopBean>>> continuation);

    /**
     * This endpoint lives on a different host from most of the others, so changing the gateway
     * host elsewhere does not move it.
     */
    @e
    @o("https://wx.videohost.example/liveajax/savefocus")
    @l
    Object saveFocus(@k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<?>> continuation);

    /**
     * The zbvz-userid header is an explicit argument. The DefaultImpls bridge fills it from
     * VzanSPUtils when a Kotlin caller omits it.
     */
    @ji.o("https://wx.videohost.example/marketing/wx/v1/public/private_domain/drainage/detail")
    @l
    Object postPrivateDomainTrafficDetail(@ji.a_2 @k Map<String, String> map, @i("zbvz-userid") @k String userId, @k Continuation<? super BaseResponse<PrivateDomainTrafficSettingBean>> continuation);

    // Default-argument bridge: mask bit 0x2 means the user id header was omitted and the stored one is used
    static /* synthetic */ Object postPrivateDomainTrafficDetailDefault(SiteApi siteApi, Map map, String userId, Continuation continuation, int mask, Object handler) {
        // A non-null handler always aborts with UnsupportedOperationException before the mask is
        // read. Only null proceeds.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: postPrivateDomainTrafficDetail");
        }
        // Only bit 0x2 matters. With mask 0 the caller's userId is sent as given; with mask 2 the
        // stored value replaces it, even a non-null one.
        if ((mask & 2) != 0) {
            // The stored id is read anew on each defaulted call, so a change in storage shows up
            // on the next request without any refresh here.
            userId = VzanSPUtils.INSTANCE.getEncryId();
        }
        // Both paths end in the same interface call, so the request differs only in the header
        // value.
        return siteApi.postPrivateDomainTrafficDetail(map, userId, continuation);
    }

    @ji.f("https://live-gw.videohost.example/shop/v3/H5/shop/product/getMainPageProductIds")
    @l
    Object getMainPageProductIds(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<String>>> continuation);

    @e
    @o
    @l
    Object getMiniVideoList(@k @y_2 String url, @k @ji.d Map<String, String> map, @k Continuation<? super BaseResponse<? extends List<MiniVideoBean>>> continuation);

    @ji.f("https://live-liveapi.videohost.example/api/v1/wx/indextemplate/get_user_info")
    @l
    Object getNativeUserInfo(@u_2 @k Map<String, String> map, @k Continuation<? super BaseResponse<NativeUserInfoBean>> continuation);

    // Kotlin DefaultImpls holder delegating to the default-argument bridge
    final class DefaultImpls {
        /**
         * The arguments are forwarded unchanged to the static bridge, so the mask rule and the
         * handler check apply identically here.
         */
        public static Object postPrivateDomainTrafficDetailDefault(SiteApi siteApi, Map map, String userId, Continuation continuation, int mask, Object handler) {
            return SiteApi.postPrivateDomainTrafficDetailDefault(siteApi, map, userId, continuation, mask, handler);
        }
    }
}
