package com.vellevik.lib_base.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's live activities, oldest first, kept from the activity lifecycle callbacks that the
 * Application registers (an activity registered twice is still listed once).
 */
object ActivityStackManager : Application.ActivityLifecycleCallbacks {

    private val stack = CopyOnWriteArrayList<Activity>()

    val activities: List<Activity>
        get() = stack.toList()

    fun currentActivity(): Activity? = stack.lastOrNull()

    fun findActivity(cls: Class<*>): Activity? = stack.lastOrNull { cls.isInstance(it) }

    fun isActivityExists(cls: Class<*>): Boolean = findActivity(cls) != null

    fun finishActivity(cls: Class<*>) {
        stack.filter { cls.isInstance(it) }.forEach { it.finish() }
    }

    fun finishAllExcept(cls: Class<*>) {
        stack.filterNot { cls.isInstance(it) }.forEach { it.finish() }
    }

    /**
     * Finishes the activities above the newest [cls] one, so that it comes to the top again.
     */
    fun remove(cls: Class<*>) {
        val index = stack.indexOfLast { cls.isInstance(it) }
        if (index >= 0) {
            stack.drop(index + 1).forEach { it.finish() }
        }
    }

    /**
     * Finishes every activity, which ends the app's task.
     */
    fun exit() {
        stack.forEach { it.finish() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        stack.remove(activity)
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
