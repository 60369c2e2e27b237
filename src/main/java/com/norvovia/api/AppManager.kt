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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody
import retrofit2.HttpException

object AppManager {
    val apiService: Lazy<LiveApi> = lazy {
        createApiService()
    }

    private fun createApiService(): LiveApi {
        return NetWorkHttpManager.create(LiveApi::class.java)
    }

    private val Throwable.causeChain: Sequence<Throwable>
        get() = generateSequence(this) { it.cause }

    private const val MAX_CAUSE_DEPTH = 8

    /**
     * Only network I/O failures (not HTTP error responses) allow falling back to the direct-connect host.
     */
    fun shouldFallbackDirectConnect(error: Throwable): Boolean {
        val causeChain = error.causeChain.take(MAX_CAUSE_DEPTH).toList()
        if (causeChain.any { it is HttpException }) {
            return false
        }
        return causeChain.any { it is IOException }
    }

    fun getApiService(): LiveApi = apiService.value

    suspend fun upgradeTinkerVersion(): BaseResponse<TinkerUpdateInfo> = withContext(Dispatchers.IO) {
        getApiService().upgradeTinkerVersion(HttpParamsUtils.getHttpParams())
    }

    suspend fun saveMsgSetting(roomKey:String): BaseResponse<MsgSettingBean> = withContext(Dispatchers.IO) {
        getApiService().saveMsgSettingV1(HttpParamsUtils.getHttpParams(roomKey))
    }

    suspend fun getMsgSetting(map: HashMap<String, String?>): BaseResponse<MsgSettingBean> = withContext(Dispatchers.IO) {
        getApiService().getMsgSettingV1(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun businessManagerInfo(): BaseResponse<BusinessManagerInfoBean> = withContext(Dispatchers.IO) {
        getApiService().businessManagerInfo(HttpParamsUtils.getHttpParams())
    }

    suspend fun postUserTrackInfo(url:String,body: RequestBody) {
        val response = getApiService().downloadFile(url,body)
        try {
            if (!response.isSuccessful) {
                throw HttpException(response)
            }
        } finally {
            response.body()?.close()
            response.errorBody()?.close()
        }
    }

    /**
     * 发送验证码
     */
    suspend fun sendAccountVerifiyCodeV3(map: HashMap<String, String?>): BaseResponse<Any> = withContext(Dispatchers.IO) {
        getApiService().sendAccountVerifiyCodeV3(HttpParamsUtils.getHttpParams(map))
    }

    /**
     * 绑定手机号
     */
    suspend fun bindAccountPhoneV3(countryCode: String,phoneNum: String,verifyCode:String): BaseResponse<Boolean> = withContext(Dispatchers.IO) {
        getApiService().bindAccountPhoneV3(HttpParamsUtils.getHttpParams(phoneNum,verifyCode, countryCode))
    }

    /**
     * 查询域名
     */
    suspend fun getDomain(map: HashMap<String, String?>): BaseResponse<String> = withContext(Dispatchers.IO) {
        getApiService().getDomain(HttpParamsUtils.getHttpParams(map))
    }

    /**
     * 获取小程序基础设置信息
     */
    suspend fun getAppBasicSetting(): BaseResponse<AppBasicSettingBean> = withContext(Dispatchers.IO) {
        getApiService().getAppBasicSetting(HttpParamsUtils.getHttpParams())
    }

    /**
     * 查询微信Token
     */
    suspend fun getWxToken(map: Map<String, String>): BaseResponse<WxTokenBean> = withContext(Dispatchers.IO) {
        getApiService().getWxToken(HttpParamsUtils.getHttpParams(HashMap(map)))
    }

    /**
     * 对比记录账号关联
     */
    suspend fun accountChanged(map: HashMap<String, String?>): BaseResponse<CookieBean> = withContext(Dispatchers.IO) {
        getApiService().accountChanged(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun normalUserOneClickLoginByPhone(
        accessToken: String
    ): BaseResponse<CookieBean> = withContext(Dispatchers.IO) {
        getApiService().normalUserOneClickLoginByPhone(HttpParamsUtils.getHttpParams(HashMap<String, String?>().apply {
            put("accessToken", accessToken)
        }))
    }

    suspend fun normalUserLoginByPhoneV2(map: HashMap<String, String?>): BaseResponse<CookieBean> = withContext(Dispatchers.IO) {
        getApiService().normalUserLoginByPhoneV2(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun sendSMSCodeV2(map: HashMap<String, String>): BaseResponse<String> = withContext(Dispatchers.IO) {
        getApiService().sendSMSCodeV2(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getAppBroadcastReminderSwitch(map: HashMap<String, String?>): BaseResponse<BroadcastReminderSwitchBean> = withContext(Dispatchers.IO) {
        getApiService().getAppBroadcastReminderSwitch(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun onPhoneLoginV2(map: HashMap<String, String?>): BaseResponse<CookieBean> = withContext(Dispatchers.IO) {
        getApiService().onPhoneLoginV2(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun joinJdt(url:String): BaseResponse<JoinJdtBean> = withContext(Dispatchers.IO) {
        getApiService().joinJdt(HttpParamsUtils.getHttpParams(), url)
    }

    suspend fun getJdtProjectList(map: HashMap<String, String?>): BaseResponse<JdtProjectListBean> = withContext(Dispatchers.IO) {
        getApiService().getJdtProjectList(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getJdtCategoryList(): BaseResponse<List<JdtCategoryBean>> = withContext(Dispatchers.IO) {
        getApiService().getJdtCategoryList(HttpParamsUtils.getHttpParams())
    }

    suspend fun getJdtAreaList(): BaseResponse<List<JdtAreaBean>> = withContext(Dispatchers.IO) {
        getApiService().getJdtAreaList(HttpParamsUtils.getHttpParams())
    }

    suspend fun getJdtShopLink(): BaseResponse<JdtShopLinkBean> = withContext(Dispatchers.IO) {
        getApiService().getJdtShopLink(HttpParamsUtils.getHttpParams())
    }

    suspend fun getTopicViewingHistory(map: HashMap<String, String?>):BaseResponse<List<HistoryTopicBean>> = withContext(Dispatchers.IO) {
        getApiService().getTopicViewingHistory(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getCommandRecognize(map: HashMap<String, String?>):BaseResponse<HistoryTopicBean> = withContext(Dispatchers.IO) {
        getApiService().getCommandRecognize(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getTopicByVouch(map: HashMap<String, String?>):BaseResponse<List<HistoryTopicBean>> = withContext(Dispatchers.IO) {
        getApiService().getTopicByVouch(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun hasInviteRelation(): BaseResponse<Boolean> = withContext(Dispatchers.IO) {
        getApiService().hasInviteRelation(HttpParamsUtils.getHttpParams())
    }

    suspend fun getSinkConfigInfo(type: String,map: HashMap<String, String?>): BaseResponse<SinkConfigInfoUrlBean> = withContext(Dispatchers.IO) {
        getApiService().getSinkConfigInfo(HttpParamsUtils.getHttpParams(map),type)
    }

    suspend fun getBottomNaviGaSetting(roomKey: String): BaseResponse<BottomNaviGaSettingBean> = withContext(Dispatchers.IO) {
        getApiService().getBottomNaviGaSetting(HttpParamsUtils.getHttpParams(roomKey))
    }

    suspend fun getMainBottomNavigation(roomKey: String): BaseResponse<Boolean> = withContext(Dispatchers.IO) {
        getApiService().getMainBottomNavigation(HttpParamsUtils.getHttpParams(roomKey))
    }

    suspend fun isAppMallOpen(map: HashMap<String, String?>): BaseResponse<ShopSwitchBean> = withContext(Dispatchers.IO) {
        getApiService().isAppMallOpen(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getRecentWatchedLiveRooms(map: HashMap<String, String?>): BaseResponse<List<LiveItemBean>> = withContext(Dispatchers.IO) {
        getApiService().getRecentWatchedLiveRooms(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getTopicInfo(topicId: String): BaseResponse<Any> = withContext(Dispatchers.IO) {
        getApiService().getTopicInfo(HttpParamsUtils.getHttpParams(topicId))
    }

    suspend fun scanAppCode(map: HashMap<String, String?>): BaseResponse<MsgSettingBean> = withContext(Dispatchers.IO) {
        getApiService().scanAppCode(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun getTopicAttributeByLink(link: String): BaseResponse<TopicAttributeByLinkBean> = withContext(Dispatchers.IO) {
        getApiService().getTopicAttributeByLink(HttpParamsUtils.getHttpParams(link))
    }

    suspend fun getTopicInfoByLiveUrl(map: HashMap<String, String?>): BaseResponse<HistoryTopicBean> = withContext(Dispatchers.IO) {
        getApiService().getTopicInfoByLiveUrl(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun onAppMatchLink(map: HashMap<String, String?>): BaseResponse<AppMatchLinkBean> = withContext(Dispatchers.IO) {
        getApiService().onAppMatchLink(HttpParamsUtils.getHttpParams(map))
    }

    suspend fun wechatAuth(payCode: String): BaseResponse<CookieBean> = withContext(Dispatchers.IO) {
        getApiService().wechatAuth(HttpParamsUtils.getHttpParams(HashMap<String, String?>().apply {
            put("payCode", payCode)
        }))
    }

    suspend fun wechatLogin(payCode: String): BaseResponse<LoginInfoEntity> {
        val params = HttpParamsUtils.getHttpParams(HashMap())
        val primaryApiUrl = "${"".trimEnd(*charArrayOf())}/VNLive/WechatLogin"
        return try {
            getApiService().loginWithCode(
                apiUrl = primaryApiUrl,
                code = payCode,
                params = params
            )
        } catch (primaryError: Exception) {
            coroutineContext.ensureActive()
            if (!shouldFallbackDirectConnect(primaryError)) {
                throw primaryError
            }
            val secondaryApiUrl =
                buildDirectConnectLoginUrl() ?: throw primaryError
            val fallbackStartedAtNanos = System.nanoTime()
            try {
                getApiService().loginWithCode(
                    apiUrl = secondaryApiUrl,
                    code = payCode,
                    params = params
                ).also {
                    NetworkRecoveryTelemetryBridge.reportDirectConnectFallback(
                        primaryApiUrl = primaryApiUrl,
                        secondaryApiUrl = secondaryApiUrl,
                        primaryError = primaryError,
                        resultError = null,
                        elapsedMillis = elapsedMillis(fallbackStartedAtNanos)
                    )
                }
            } catch (secondaryError: Exception) {
                NetworkRecoveryTelemetryBridge.reportDirectConnectFallback(
                    primaryApiUrl = primaryApiUrl,
                    secondaryApiUrl = secondaryApiUrl,
                    primaryError = primaryError,
                    resultError = secondaryError,
                    elapsedMillis = elapsedMillis(fallbackStartedAtNanos)
                )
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
        val rawDirectConnectDomain = VzanSPUtils.getAppBasicSetting().directConnectDomain
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null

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

        return primaryUrl.newBuilder()
            .host(directConnectUrl.host)
            .port(directConnectUrl.port)
            .build()
            .toString()
    }

    fun elapsedMillis(startedAtNanos: Long): Long {
        return (System.nanoTime() - startedAtNanos) / 1_000_000L
    }

    suspend fun isNewLogin(): BaseResponse<IsNewLoginBean> = withContext(Dispatchers.IO) {
        getApiService().isNewLogin(HttpParamsUtils.getHttpParams())
    }

    suspend fun isUserNativePlayer(anchorId: String, vlssId: String, typeId: String, categoryId: String, userId: String, codeId: String, userLongitude: String, userLatitude: String): BaseResponse<Boolean> = withContext(Dispatchers.IO) {
        getApiService().isUserNativePlayer(HttpParamsUtils.getHttpParams(HashMap<String, String?>().apply {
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

    suspend fun isFullscreen(map: HashMap<String, String?>): BaseResponse<Boolean> = withContext(Dispatchers.IO) {
        getApiService().isFullscreen(HttpParamsUtils.getHttpParams(map))
    }
}
