/*
 * Builds the start-up payload a Flutter page receives, joining app resources, login state, the
 * current live room's domain, shop switch and navigation settings, the saved cookie, HTTP headers
 * and the flavor config from FlutterFlavorConfigFactory. It reads shared state at call time, so
 * each call reflects whatever room and login are current.
 */
package com.norvovia.flutter.navigation

import android.content.Context
import androidx.core.content.ContextCompat
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.R
import com.norvovia.flutter.model.FlutterBootstrapContext
import com.norvovia.flutter.model.FlutterCookieBean
import com.norvovia.flutter.model.FlutterPageSpec
import com.norvovia.utils.HttpParamsUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import java.util.Locale

object FlutterBootstrapContextFactory {

    fun create(
        context: Context,
        pageSpec: FlutterPageSpec,
    ): FlutterBootstrapContext {
        val flavorConfig = FlutterFlavorConfigFactory.create()
        val liveRoomInfo = LiveRoomsSwitchUtils.mLiveRoomInfoFlow.value
        // A missing or blank room host falls back to the fixed default host.
        val domainHost = liveRoomInfo?.mDomainHost
            ?.takeIf { it.isNotBlank() }
            ?: "https://wx.vendor.example"
        val normalizedDomainHost = domainHost.takeIf { it.isNotBlank() }?.removeSuffix("/").orEmpty()
        // True only for the route FlutterPageSpecs.homePersonal produces.
        val isReplayPage = pageSpec.route == "/personal"
        // Empty when there is no room or no shop switch, which keeps the cookie unchanged below.
        val shopSwitchId = liveRoomInfo?.mShopSwitch?.id.orEmpty()
        val appBasicSetting = VzanSPUtils.appBasicSetting
        // Arguments are positional, so their order must match the FlutterBootstrapContext
        // constructor exactly.
        return FlutterBootstrapContext(
            2,
            context.getString(R.string.app_name),
            pageSpec.source,
            Locale.getDefault().toLanguageTag(),
            String.format("#%08X", ContextCompat.getColor(context, R.color.colorAccent)),
            if (VzanSPUtils.isLoggedIn()) {
                "loggedIn"
            } else {
                "guest"
            },
            normalizedDomainHost,
            pageSpec.route,
            false,
            HttpParamsUtils.getHttpHeader(),
            flavorConfig,
            VzanSPUtils.getCookieBean()
                ?.let(FlutterCookieBean::from)
                ?.let { cookie ->
                    // On the personal page the cookie carries the current shop switch id.
                    if (isReplayPage && shopSwitchId.isNotBlank()) {
                        // copy keeps every other cookie field and only swaps the id.
                        cookie.copy(id = shopSwitchId)
                    } else {
                        // Also reached when there is no shop switch id, so the saved cookie passes
                        // through untouched.
                        cookie
                    }
                },
            liveRoomInfo?.mShopSwitch,
            FlutterTopNavigationConfigFactory.create(
                pageSpec.route,
                true,
                true,
                VzanSPUtils.isAuditVersion,
                appBasicSetting.topTabSwitchZbOpen,
                true,
                appBasicSetting.topTabScanOpen,
            ),
            liveRoomInfo?.mNavSetting?.openDecoration == true,
        )
    }
}
