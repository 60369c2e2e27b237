/*
 * Builds the startup data for a live room from a chain of remote calls. Mall info is fetched
 * first, and its id drives two parallel requests for the bottom navigation setting and the site
 * domain. When decoration is enabled and the app is not an audit build, the theme colour and the
 * bottom menus are fetched in parallel too. The menus are checked through HomeMenuStartupPolicy,
 * and the colour is saved. Any missing or empty required piece returns null instead of a partial
 * MainLiveRoomInfo.
 */
package com.norvovia.utils

import com.vellevik.lib_base.utils.GsonUtils
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.MainBottomMenuBean
import com.norvovia.bean.MainLiveRoomInfo
import com.norvovia.ui.HomeMenuStartupPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * As a CoroutineScope extension, its async calls run as children of the caller's scope. isCurrent
 * is only handed on to the theme-colour save.
 */
suspend fun CoroutineScope.loadNecessaryData(
    zbId: String,
    forcedRefreshCode: String,
    isCurrent: () -> Boolean
): MainLiveRoomInfo? {
    // 从接口获取商城信息
    var mallInfo = LiveRoomsSwitchUtils.isAppMallOpen(zbId)
    if (LiveRoomsSwitchUtils.isAuditVersion() && "".isNotEmpty() && mallInfo != null) {
        mallInfo.mallUrl = ""
    }
    LogUtils.log(
        LiveRoomsSwitchUtils.TAG,
        "zbId = $zbId forcedRefreshCode = $forcedRefreshCode shop = ${GsonUtils.toJson2(mallInfo)}"
    )
    // A null mall info, null id or empty id all end the load with null.
    val id = mallInfo?.id ?: return null
    if (id.isEmpty()) return null
    // 获取底部导航栏配置
    val asyncNav = async { LiveRoomsSwitchUtils.getBottomNaviGaSetting(id) }
    // 获取站点域名
    val asyncDoMain = async { DomainLambda(id)() }
    // Both requests have already started, so they overlap. A null navigation setting returns
    // before the domain result is read.
    val navSetting = asyncNav.await() ?: return null
    val domain = asyncDoMain.await() ?: return null
    LogUtils.log(
        LiveRoomsSwitchUtils.TAG,
        "zbId = $zbId forcedRefreshCode = $forcedRefreshCode domain = ${GsonUtils.toJson2(domain)}"
    )
    LogUtils.log(
        LiveRoomsSwitchUtils.TAG,
        "zbId = $zbId forcedRefreshCode = $forcedRefreshCode navSetting = ${GsonUtils.toJson2(navSetting)}"
    )
    if (domain.isEmpty()) return null
    // These stay null when decoration is off.
    var decorationThemeColor: String? = null
    var decorationNavInfo: MainBottomMenuBean? = null
    // 是否装修
    if (navSetting.openDecoration == true && !LiveRoomsSwitchUtils.isAuditVersion()) {
        // 并行发起两个请求
        val themeColorAsync = async { LiveRoomsSwitchUtils.getServerThemeColor(id) }
        val navInfoAsync = async { LiveRoomsSwitchUtils.getMainBottomNavigationInfo(id) }

        // 等待结果
        decorationThemeColor = themeColorAsync.await()
        decorationNavInfo = navInfoAsync.await()
        LogUtils.log(
            LiveRoomsSwitchUtils.TAG,
            "zbId = $zbId forcedRefreshCode = $forcedRefreshCode decorationThemeColor = ${
                GsonUtils.toJson2(
                    decorationThemeColor
                )
            }"
        )
        LogUtils.log(
            LiveRoomsSwitchUtils.TAG,
            "zbId = $zbId forcedRefreshCode = $forcedRefreshCode decorationNavInfo = ${
                GsonUtils.toJson2(
                    decorationNavInfo
                )
            }"
        )

        // Enabled decoration with no menus fails the whole load.
        if (decorationNavInfo == null || decorationNavInfo.menus.isNullOrEmpty()) return null
        if (HomeMenuStartupPolicy.prepareRemoteMenu(decorationNavInfo, domain) == null) return null
        // 保存装修的主题色
        if (!decorationThemeColor.isNullOrEmpty()) {
            // runCatching drops any exception from saving, so a failed save still returns a
            // result.
            runCatching { SiteInfoDataStore.saveThemeColor(decorationThemeColor, isCurrent) }
        }
    }

    // The first argument joins its parts without separators. For example, zbId "12", id "34",
    // union id "u" and code "1" give "1234u1".
    return MainLiveRoomInfo(
        zbId + id + VzanSPUtils.getUnionId() + forcedRefreshCode,
        mallInfo,
        navSetting,
        domain,
        decorationThemeColor,
        decorationNavInfo
    )
}
