package com.vellevik.lib_base.base

import android.app.Application
import android.content.Context

/**
 * The Application, set once by the app's Application class when it is created.
 */
object AppContextHolder2 {

    private lateinit var application: Application

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun getApplication(): Application = application

    @JvmStatic
    fun getContext(): Context = application
}
