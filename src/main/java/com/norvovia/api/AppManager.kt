/*
 * A singleton gateway that turns app calls into requests on one lazily created LiveApi service.
 * Most methods pass the caller's parameters through HttpParamsUtils.getHttpParams, run the call on
 * Dispatchers.IO and return the BaseResponse as it comes, so any thrown error reaches the caller.
 * WeChat login adds a recovery path. When the first attempt fails with a network I/O error rather
 * than an HTTP error response, it rebuilds the login URL on a configured direct-connect host,
 * retries once and reports the outcome to NetworkRecoveryTelemetryBridge. That host is read from
 * the stored app basic settings and must pass strict URL checks before it is used.
 */
package com.norvovia.api

import com.vellevik.lib_base.bean.AppBasicSettingBean
import com.vellevik.lib_base.bean.BottomNaviGaSettingBean
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.LiveItemBean
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.bean.ShopSwitchBean
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.NetWorkHttpManager
import com.vellevik.lib_base.network.NetworkRecoveryTelemetryBridge
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.AppMatchLinkBean
import com.norvovia.bean.BroadcastReminderSwitchBean
import com.norvovia.bean.BusinessManagerInfoBean
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.bean.IsNewLoginBean
import com.norvovia.bean.JdtAreaBean
import com.norvovia.bean.JdtCategoryBean
import com.norvovia.bean.JdtProjectListBean
import com.norvovia.bean.JdtShopLinkBean
import com.norvovia.bean.JoinJdtBean
import com.norvovia.bean.LoginInfoEntity
import com.norvovia.bean.TinkerUpdateInfo
import com.norvovia.bean.TopicAttributeByLinkBean
import com.norvovia.bean.WxTokenBean
import com.norvovia.uploadtool.SinkConfigInfoUrlBean
import com.norvovia.utils.HttpParamsUtils
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody
import retrofit2.HttpException

object AppManager {
    /**
     * Kotlin's default lazy is synchronized, so the first access from any thread builds a single
     * LiveApi instance, and every wrapper below then reuses it.
     */
    val apiService: Lazy<LiveApi> = lazy {
        createApiService()
    }

    /**
     * Called only by the lazy initializer above, so it runs at most once per process.
     */
    private fun createApiService(): LiveApi {
        return NetWorkHttpManager.create(LiveApi::class.java)
    }

    /**
     * The sequence starts with the throwable itself and stops at the first null cause.
     */
    private val Throwable.causeChain: Sequence<Throwable>
        get() = generateSequence(this) { it.cause }

    /**
     * Bounds the walk so that a cause chain that loops back on itself cannot iterate forever. The
     * count includes the original throwable.
     */
    private const val MAX_CAUSE_DEPTH = 8

    /**
     * Only network I/O failures (not HTTP error responses) allow falling back to the direct-connect host.
     */
    fun shouldFallbackDirectConnect(error: Throwable): Boolean {
        // Example: an IOException with no cause gives a one-element list and returns true. A
        // RuntimeException caused by an HttpException that is caused by an IOException returns
        // false.
        val causeChain = error.causeChain.take(MAX_CAUSE_DEPTH).toList()
        // An HttpException anywhere in the first eight links wins, even if an IOException appears
        // deeper. The server answered, so another host is not tried.
        if (causeChain.any { it is HttpException }) {
            return false
        }
        return causeChain.any { it is IOException }
    }

    /**
     * The first call here triggers creation of the shared service.
     */
    fun getApiService(): LiveApi = apiService.value

    suspend fun upgradeTinkerVersion(): BaseResponse<TinkerUpdateInfo> = withContext(Dispatchers.IO) {
        upgradeTinkerVersionRequest()
    }

    /**
     * Saves the message settings; json is the MsgSettingBean as JSON, sent as the body.
     */
    suspend fun saveMsgSetting(json: String): BaseResponse<MsgSettingBean> = withContext(Dispatchers.IO) {
        this.saveMsgSetting(json)
    }

    /**
     * The map may hold null values. It is turned into request parameters by getHttpParams before
     * sending, as in the other map-taking wrappers.
     */
    suspend fun getMsgSetting(map: Map<String, String?>): BaseResponse<MsgSettingBean> = withContext(Dispatchers.IO) {
        getApiService().viewMsgSetting(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun businessManagerInfo(): BaseResponse<BusinessManagerInfoBean> = withContext(Dispatchers.IO) {
        getApiService().getBusinessManagerInfo()
    }

    /**
     * Unlike most wrappers, this runs on the caller's dispatcher and returns nothing. Success is
     * judged only by the HTTP status.
     */
    suspend fun postUserTrackInfo(url:String,body: RequestBody) {
        val response = getApiService().downloadFile(url,body)
        try {
            if (!response.isSuccessful) {
                // A non-2xx status becomes an HttpException carrying the response, which the
                // caller must handle.
                throw HttpException(response)
            }
        } finally {
            // Both bodies are closed in finally, so the connection is released whether the call
            // succeeded or threw.
            response.body()?.close()
            response.errorBody()?.close()
        }
    }

    /**
     * 发送验证码
     */
    suspend fun sendAccountVerifiyCodeV3(map: Map<String, String?>): BaseResponse<Any> = withContext(Dispatchers.IO) {
        getApiService().sendAccountVerifyCode(HttpParamsUtils.getHttpParams(map))
    }

    /**
     * 绑定手机号
     */
    suspend fun bindAccountPhoneV3(phone: String, code: String, authorization: String): BaseResponse<Boolean> = withContext(Dispatchers.IO) {
        // Note the argument order: authorization goes first, then phone and code.
        bindAccountPhoneV3Request(authorization, phone, code)
    }

    /**
     * 查询域名
     */
    suspend fun getDomain(map: Map<String, String?>): BaseResponse<String> = withContext(Dispatchers.IO) {
        getApiService().getDomain(HttpParamsUtils.getHttpParams(map))
    }

    /**
     * 获取小程序基础设置信息
     */
    suspend fun getAppBasicSetting(): BaseResponse<AppBasicSettingBean> = withContext(Dispatchers.IO) {
        getApiService().getAppBasicSetting()
    }

    /**
     * 查询微信Token
     */
    suspend fun getWxToken(map: Map<String, String>): BaseResponse<WxTokenBean> = withContext(Dispatchers.IO) {
        // The caller's map is copied into a new HashMap before parameters are built, so the
        // caller's own map is not handed on.
        getApiService().getWxToken(HttpParamsUtils.getHttpParams(HashMap(map)))
    }

    /**
     * 对比记录账号关联
     */
    suspend fun accountChanged(map: Map<String, String?>): BaseResponse<CookieBean> = withContext(Dispatchers.IO) {
        getApiService().accountChanged(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun normalUserOneClickLoginByPhone(
        accessToken: String
    ): BaseResponse<CookieBean> = withContext(Dispatchers.IO) {
        // The only caller-supplied parameter is accessToken.
        getApiService().oneClickLoginByPhone(HttpParamsUtils.getHttpParams(HashMap<String, String?>().apply {
            put("accessToken", accessToken)
        }))
    }

    suspend fun normalUserLoginByPhoneV2(map: Map<String, String?>): BaseResponse<CookieBean> = withContext(Dispatchers.IO) {
        getApiService().loginByPhoneV2(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun sendSMSCodeV2(map: Map<String, String?>): BaseResponse<String> = withContext(Dispatchers.IO) {
        getApiService().sendLoginVerifyCode(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getAppBroadcastReminderSwitch(map: Map<String, String?>): BaseResponse<BroadcastReminderSwitchBean> = withContext(Dispatchers.IO) {
        getApiService().getBroadcastReminderSwitch(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun onPhoneLoginV2(map: Map<String, String?>): BaseResponse<CookieBean> = withContext(Dispatchers.IO) {
        getApiService().loginByPhone(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun joinJdt(code:String): BaseResponse<JoinJdtBean> = withContext(Dispatchers.IO) {
        // The invite code is sent under the key "code".
        getApiService().joinJdt(HttpParamsUtils.getHttpParams(HashMap<String, String?>().apply { put("code", code) }))
    }

    suspend fun getJdtProjectList(map: Map<String, String?>): BaseResponse<JdtProjectListBean> = withContext(Dispatchers.IO) {
        getApiService().getJdtProjectPageList(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getJdtCategoryList(): BaseResponse<List<JdtCategoryBean>> = withContext(Dispatchers.IO) {
        getApiService().getJdtCategoryList()
    }

    suspend fun getJdtAreaList(): BaseResponse<List<JdtAreaBean>> = withContext(Dispatchers.IO) {
        getApiService().getCommonAreaList()
    }

    suspend fun getJdtShopLink(): BaseResponse<JdtShopLinkBean> = withContext(Dispatchers.IO) {
        getApiService().getJdtShopLink()
    }

    suspend fun getTopicViewingHistory(map: Map<String, String?>):BaseResponse<List<HistoryTopicBean>> = withContext(Dispatchers.IO) {
        getApiService().getTopicViewingHistory(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getCommandRecognize(map: Map<String, String?>):BaseResponse<HistoryTopicBean> = withContext(Dispatchers.IO) {
        getApiService().recognizeCommand(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getTopicByVouch(map: Map<String, String?>):BaseResponse<List<HistoryTopicBean>> = withContext(Dispatchers.IO) {
        getApiService().getTopicByVouch(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun hasInviteRelation(): BaseResponse<Boolean> = withContext(Dispatchers.IO) {
        getApiService().hasInviteRelation()
    }

    suspend fun getSinkConfigInfo(type: String,map: Map<String, String?>): BaseResponse<SinkConfigInfoUrlBean> = withContext(Dispatchers.IO) {
        getApiService().getSinkConfigInfo(type, HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getBottomNaviGaSetting(roomKey: String): BaseResponse<BottomNaviGaSettingBean> = withContext(Dispatchers.IO) {
        // roomKey is sent under the key "zbid". getMainBottomNavigation below does the same.
        getApiService().getBottomNaviGaSetting(HttpParamsUtils.getHttpParams(mapOf("zbid" to roomKey)))
    }

    suspend fun getMainBottomNavigation(roomKey: String): BaseResponse<Boolean> = withContext(Dispatchers.IO) {
        getApiService().getBottomNaviga(HttpParamsUtils.getHttpParams(mapOf("zbid" to roomKey)))
    }

    suspend fun isAppMallOpen(map: Map<String, String?>): BaseResponse<ShopSwitchBean> = withContext(Dispatchers.IO) {
        getApiService().isAppMallOpen(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getRecentWatchedLiveRooms(map: Map<String, String?>): BaseResponse<List<LiveItemBean>> = withContext(Dispatchers.IO) {
        getApiService().getRecentWatchedLiveRooms(HttpParamsUtils.getHttpParams(map))
    }

    /**
     * Goes through LiveApi's default-argument bridge, which sends the WebView's default User-Agent.
     */
    suspend fun getTopicInfo(topicId: String): BaseResponse<*> = withContext(Dispatchers.IO) {
        val params = HttpParamsUtils.getHttpParams(mapOf("topicId" to topicId))
        // suspendCoroutineUninterceptedOrReturn hands the current continuation straight to the
        // DefaultImpls entry. That entry either returns the result at once or signals suspension
        // and resumes the continuation later. The result comes back as BaseResponse<*>, so callers
        // must check its data type.
        suspendCoroutineUninterceptedOrReturn<BaseResponse<*>> { continuation ->
            LiveApi.DefaultImpls.getTopicInfoDefault(getApiService(), params, "", continuation, 2, null)
        }
    }

    suspend fun scanAppCode(map: Map<String, String?>): BaseResponse<MsgSettingBean> = withContext(Dispatchers.IO) {
        getApiService().scanAppCode(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getTopicAttributeByLink(link: String): BaseResponse<TopicAttributeByLinkBean> = withContext(Dispatchers.IO) {
        getApiService().getTopicAttributeByLink(HttpParamsUtils.getHttpParams(mapOf("link" to link)))
    }

    suspend fun getTopicInfoByLiveUrl(map: Map<String, String?>): BaseResponse<HistoryTopicBean> = withContext(Dispatchers.IO) {
        getApiService().getTopicInfoByLiveUrl(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun onAppMatchLink(map: Map<String, String?>): BaseResponse<AppMatchLinkBean> = withContext(Dispatchers.IO) {
        getApiService().matchAppLink(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun wechatAuth(payCode: String): BaseResponse<CookieBean> = withContext(Dispatchers.IO) {
        // Here payCode travels inside the parameter map. wechatLogin instead passes it to
        // loginWithCode as its own argument, beside an empty parameter map.
        getApiService().wechatAuth(HttpParamsUtils.getHttpParams(HashMap<String, String?>().apply {
            put("payCode", payCode)
        }))
    }

    /**
     * No withContext here, so both attempts run on the caller's dispatcher.
     */
    suspend fun wechatLogin(payCode: String): BaseResponse<LoginInfoEntity> {
        // The map starts empty, so only what getHttpParams adds itself is sent.
        val params = HttpParamsUtils.getHttpParams(HashMap<String, String?>())
        val primaryApiUrl = "${"".trimEnd(*charArrayOf())}/VNLive/WechatLogin"
        return try {
            getApiService().loginWithCode(primaryApiUrl, payCode, params)
        } catch (primaryError: Exception) {
            // A cancelled coroutine rethrows CancellationException here, so cancellation never
            // triggers the fallback or the telemetry.
            coroutineContext.ensureActive()
            // HTTP error responses and non-I/O failures reach the caller unchanged.
            if (!shouldFallbackDirectConnect(primaryError)) {
                throw primaryError
            }
            // With no usable direct-connect URL, the caller sees the original primary error.
            val secondaryApiUrl =
                buildDirectConnectLoginUrl() ?: throw primaryError
            // The timing covers only the fallback attempt, not the failed primary request.
            val fallbackStartedAtNanos = System.nanoTime()
            try {
                // On success, telemetry is sent with fallbackFailure set to null and the fallback
                // response is returned as the login result.
                getApiService().loginWithCode(secondaryApiUrl, payCode, params).also {
                    NetworkRecoveryTelemetryBridge.reportDirectConnectFallback(
                        primaryUrl = primaryApiUrl,
                        fallbackUrl = secondaryApiUrl,
                        originalFailure = primaryError,
                        fallbackFailure = null,
                        durationMs = elapsedMillis(fallbackStartedAtNanos)
                    )
                }
            } catch (secondaryError: Exception) {
                // On failure, telemetry receives both the primary and the fallback errors.
                NetworkRecoveryTelemetryBridge.reportDirectConnectFallback(
                    primaryUrl = primaryApiUrl,
                    fallbackUrl = secondaryApiUrl,
                    originalFailure = primaryError,
                    fallbackFailure = secondaryError,
                    durationMs = elapsedMillis(fallbackStartedAtNanos)
                )
                // The caller gets the fallback error. The primary error is kept only in telemetry.
                throw secondaryError
            }
        }
    }

    /**
     * 构建专线登录直连地址。
     *
     * 直连域名只作为主域名的托底地址，不能允许远端配置把登录请求引向任意主机。
     */
    fun buildDirectConnectLoginUrl(): String? {
        // A null, empty or whitespace-only setting returns null, which turns off the fallback.
        val rawDirectConnectDomain = VzanSPUtils.appBasicSetting.directConnectDomain
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null

        // Any URL parse failure returns null instead of throwing, so wechatLogin falls back to
        // rethrowing the primary error.
        val primaryUrl = runCatching {
            "${"".trimEnd(*charArrayOf())}/app/VNLive/WechatLogin".toHttpUrl()
        }.getOrNull() ?: return null
        val directConnectUrl = runCatching {
            if (rawDirectConnectDomain.contains("://")) {
                rawDirectConnectDomain
            } else {
                "https://$rawDirectConnectDomain"
            }.toHttpUrl()
        }.getOrNull() ?: return null

        if (directConnectUrl.scheme != "https" ||
            directConnectUrl.encodedPath != "/" ||
            directConnectUrl.encodedQuery != null ||
            directConnectUrl.encodedFragment != null ||
            directConnectUrl.username.isNotEmpty() ||
            directConnectUrl.password.isNotEmpty() ||
            directConnectUrl.host == primaryUrl.host
        ) {
            return null
        }

        // The scheme, path and query of the primary URL are kept, and only the host and port are
        // swapped. The port is 443 unless the setting names one, as in "h:8443".
        return primaryUrl.newBuilder()
            .host(directConnectUrl.host)
            .port(directConnectUrl.port)
            .build()
            .toString()
    }

    /**
     * Integer division truncates: 2_999_999 ns gives 2 ms. nanoTime is monotonic, so wall-clock
     * changes during the fallback do not skew the value.
     */
    fun elapsedMillis(startedAtNanos: Long): Long {
        return (System.nanoTime() - startedAtNanos) / 1_000_000L
    }

    suspend fun isNewLogin(): BaseResponse<IsNewLoginBean> = withContext(Dispatchers.IO) {
        // Takes no caller parameters; only what getHttpParams adds itself is sent.
        getApiService().isNewLogin(HttpParamsUtils.getHttpParams())
    }

    suspend fun isUserNativePlayer(anchorId: String, vlssId: String, typeId: String, categoryId: String, userId: String, codeId: String, userLongitude: String, userLatitude: String): BaseResponse<Boolean> = withContext(Dispatchers.IO) {
        // All eight values are sent under their own parameter names. None may be null, given the
        // parameter types.
        getApiService().getNativeAppGray(HttpParamsUtils.getHttpParams(HashMap<String, String?>().apply {
            put("anchorId", anchorId)
            put("vlssId", vlssId)
            put("typeId", typeId)
            put("categoryId", categoryId)
            put("userId", userId)
            put("codeId", codeId)
            put("userLongitude", userLongitude)
            put("userLatitude", userLatitude)
        }))
    }

    /**
     * Like most wrappers, the map is converted by getHttpParams and the call runs on
     * Dispatchers.IO. Its BaseResponse<Boolean> is returned unchanged.
     */
    suspend fun isFullscreen(map: Map<String, String?>): BaseResponse<Boolean> = withContext(Dispatchers.IO) {
        getApiService().isFullscreen(HttpParamsUtils.getHttpParams(map))
    }
}
