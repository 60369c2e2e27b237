package com.vellevik.lib_base.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's activities in the order they were created, the newest last. The Application registers
 * it as its activity lifecycle callback.
 */
object ActivityStackManager : Application.ActivityLifecycleCallbacks {

    private val activities = CopyOnWriteArrayList<Activity>()

    fun activities(): List<Activity> = activities.toList()

    /**
     * The newest activity that is not finishing, or null when there is none.
     */
    fun currentActivity(): Activity? = activities.lastOrNull { !it.isFinishing }

    fun findActivity(clazz: Class<out Activity>): Activity? = activities.lastOrNull { clazz.isInstance(it) }

    fun isActivityExists(clazz: Class<out Activity>): Boolean = findActivity(clazz) != null

    fun finishActivity(clazz: Class<out Activity>) {
        activities.filter { clazz.isInstance(it) }.forEach { it.finish() }
    }

    fun finishAllExcept(clazz: Class<out Activity>) {
        activities.filterNot { clazz.isInstance(it) }.forEach { it.finish() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.remove(activity)
        activities.add(activity)
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }
}
