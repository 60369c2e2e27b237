package com.vellevik.lib_base.base

import android.app.Application
import android.content.Context
import com.vellevik.lib_base.utils.ActivityStackManager

/**
 * The Application, set once by the app's Application class when it is created; from then on
 * ActivityStackManager follows its activities.
 */
object AppContextHolder2 {

    private lateinit var application: Application

    @JvmStatic
    fun init(application: Application) {
        this.application = application
        application.registerActivityLifecycleCallbacks(ActivityStackManager)
    }

    @JvmStatic
    fun getApplication(): Application = application

    @JvmStatic
    fun getContext(): Context = application
}
