package com.vellevik.lib_base.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The app's open activities, oldest first, kept from the Application's lifecycle callbacks
 * (registered by [init]): an activity is on the stack from its onCreate to its onDestroy.
 */
object ActivityStackManager : Application.ActivityLifecycleCallbacks {

    private val stack = mutableListOf<Activity>()

    @JvmStatic
    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    @JvmStatic
    fun activities(): List<Activity> = stack.toList()

    /**
     * The newest activity that is not finishing, or null when none is open.
     */
    @JvmStatic
    fun currentActivity(): Activity? = stack.lastOrNull { !it.isFinishing }

    @JvmStatic
    fun findActivity(clazz: Class<out Activity>): Activity? = stack.lastOrNull { clazz.isInstance(it) }

    @JvmStatic
    fun isActivityExists(clazz: Class<out Activity>): Boolean = findActivity(clazz) != null

    @JvmStatic
    fun finishActivity(clazz: Class<out Activity>) {
        stack.filter { clazz.isInstance(it) }.forEach { it.finish() }
    }

    @JvmStatic
    fun finishAllExcept(clazz: Class<out Activity>) {
        stack.filterNot { clazz.isInstance(it) }.forEach { it.finish() }
    }

    /**
     * Finishes the activities above the newest [clazz] one, so that it comes to the top again.
     */
    @JvmStatic
    fun remove(clazz: Class<out Activity>) {
        val index = stack.indexOfLast { clazz.isInstance(it) }
        if (index >= 0) {
            stack.drop(index + 1).forEach { it.finish() }
        }
    }

    /**
     * Finishes every activity, which ends the app's task.
     */
    @JvmStatic
    fun exit() {
        stack.toList().forEach { it.finish() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        stack.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        stack.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
