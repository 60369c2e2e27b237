package com.norvovia.utils

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.flutter.engine.FlutterEngineManager
import com.norvovia.logging.AppLogUploadManager
import com.quabenia.utils.TinkerUtils
import vzan.live.chuan_shan_jia.utils.PangolinSdkInitUtils

/**
 * The app's start-up work: what runs with the Application (crash capture, the notice of a native
 * crash of the last run, the Flutter engines), and what waits for the user to accept the privacy
 * agreement.
 */
object AppInitUtils {

    private const val TAG = "AppInitUtils"

    /**
     * The build's distribution channel (the UMENG_CHANNEL meta-data of the manifest), empty when
     * none is set.
     */
    val UMChannelName: String by lazy {
        val context = AppContextHolder2.getContext()
        runCatching {
            @Suppress("DEPRECATION")
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString("UMENG_CHANNEL")
        }.getOrNull().orEmpty()
    }

    fun init(application: Application) {
        AppCrashUtils.init()
        CrashHook.install()
        CrashHook.consumeEarly()
        if (CrashHook.hasCrashPending()) CrashAlert.showWhenReady()
        FlutterEngineManager.init(application)
        // The room switch of the start screen saves the theme colour before any native page opens the store.
        SiteInfoDataStore.init(application)
        if (VzanSPUtils.getIsShowProtocol()) {
            onPrivacyAgreed()
        }
    }

    /**
     * Work that needs the user's consent: log collection and the hot-fix check start here.
     */
    fun onPrivacyAgreed() {
        AppLogUploadManager.uploadLogs()
        TinkerUtils.checkUpdate()
    }

    fun initShortPlaySDK() {
        PangolinSdkInitUtils.initSdk()
    }

    /**
     * Starts Tencent's X5 WebView core when its SDK is present.
     */
    fun initX5ByReflection() {
        runCatching {
            val qbSdk = Class.forName("com.tencent.smtt.sdk.QbSdk")
            val callback = Class.forName("com.tencent.smtt.sdk.QbSdk\$PreInitCallback")
            qbSdk.getMethod("initX5Environment", Context::class.java, callback)
                .invoke(null, AppContextHolder2.getContext(), null)
        }.onFailure { LogUtils.log(TAG, "X5 init failed: ${it.javaClass.simpleName}") }
    }
}
