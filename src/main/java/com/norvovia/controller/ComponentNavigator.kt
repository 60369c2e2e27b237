package com.norvovia.controller

import android.app.Activity
import com.norvovia.flutter.navigation.FlutterPageSpecs
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vellevik.lib_base.utils.VzanSPUtils

/**
 * Opens what a page component links to: a WeChat mini program, a goods page, or a web page of the
 * room's domain.
 */
object ComponentNavigator {

    /** Opens path, absolute or relative to domainUrl, as a web page. */
    fun openWebPage(activity: Activity, type: Int, path: String, domainUrl: String?) {
        val url = if (path.startsWith("http://") || path.startsWith("https://")) path
        else domainUrl.orEmpty().removeSuffix("/") + "/" + path.removePrefix("/")
        IntentUtils.startH5TopicLiveActivity(activity, url)
    }

    /** Opens link as a web page of domainUrl, or of the current room's domain. */
    fun openPage(activity: Activity, type: Int, link: String?, domainUrl: String?) {
        if (link.isNullOrBlank()) return
        openWebPage(activity, type, link, domainUrl ?: LiveRoomsSwitchUtils.getDomainUrl())
    }

    /**
     * A mini-program link (appUsername) opens in WeChat; a goods link opens the native goods page
     * when native is preferred; anything else opens as a page.
     */
    fun openLink(
        activity: Activity,
        linkType: Int?,
        link: String?,
        domainUrl: String?,
        appId: String?,
        appUsername: String?,
        goodsId: String?,
        generalizeShopId: String?,
        agt: String?,
        preferNative: Boolean,
    ) {
        when {
            !appUsername.isNullOrBlank() -> {
                val api = WXAPIFactory.createWXAPI(activity, appId?.takeIf { it.isNotBlank() } ?: "YOUR_WECHAT_APP_ID")
                api.sendReq(WXLaunchMiniProgram.Req().apply {
                    userName = appUsername
                    path = link.orEmpty()
                })
            }
            preferNative && !goodsId.isNullOrBlank() -> IntentUtils.startFlutterActivity(
                activity,
                FlutterPageSpecs.goodsDetails(
                    goodsId = goodsId,
                    arguments = listOfNotNull(
                        generalizeShopId?.let { "generalizeShopId" to it },
                        agt?.let { "agt" to it },
                    ).toMap(),
                    zbId = LiveRoomsSwitchUtils.getZBId(),
                    userId = VzanSPUtils.getUserId(),
                )
            )
            else -> openPage(activity, linkType ?: -1, link, domainUrl)
        }
    }
}
