package com.vellevik.lib_base.utils

import com.vellevik.lib_base.bean.MessageEvent
import org.greenrobot.eventbus.EventBus

/**
 * The app's event bus (EventBus' default instance), carrying MessageEvents to the @Subscribe
 * methods of registered objects.
 */
object BusRegistry {

    @JvmStatic
    fun register(subscriber: Any) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber)
        }
    }

    @JvmStatic
    fun unregister(subscriber: Any) {
        EventBus.getDefault().unregister(subscriber)
    }

    @JvmStatic
    fun post(event: MessageEvent<*>) {
        EventBus.getDefault().post(event)
    }
}
