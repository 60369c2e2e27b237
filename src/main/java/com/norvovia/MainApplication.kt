package com.norvovia

import android.app.Activity
import android.app.Application
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.ActivityStackManager
import com.norvovia.utils.AppInitUtils
import com.norvovia.utils.SplashAdHelper
import lifecycle.SimpleActivityLifecycleCallbacks

/**
 * The app's Application: it hands itself to the base library's context holder, through which
 * AppContextHolder, the preferences of SPUtils/VzanSPUtils, toasts and resources reach it, tracks
 * the open activities, starts the app's start-up work and tells SplashAdHelper when the app goes
 * to the background (its last started activity stops) and comes back.
 */
class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContextHolder2.init(this)
        registerActivityLifecycleCallbacks(ActivityStackManager)
        registerActivityLifecycleCallbacks(ForegroundTracker())
        AppInitUtils.init(this)
    }

    private class ForegroundTracker : SimpleActivityLifecycleCallbacks {
        private var started = 0

        override fun onActivityStarted(activity: Activity) {
            if (started++ == 0) SplashAdHelper.onAppForeground()
        }

        override fun onActivityStopped(activity: Activity) {
            if (--started == 0) SplashAdHelper.onAppBackground()
        }
    }
}
