package com.norvovia

import android.app.Application
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.utils.ActivityStackManager
import com.norvovia.utils.AppInitUtils

/**
 * The app's Application: it hands itself to the base library's context holder, through which
 * AppContextHolder, the preferences of SPUtils/VzanSPUtils, toasts and resources reach it.
 */
class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContextHolder2.init(this)
        registerActivityLifecycleCallbacks(ActivityStackManager)
        AppInitUtils.init(this)
    }
}
