package com.vellevik.lib_base.utils

import org.greenrobot.eventbus.EventBus

/**
 * Registers subscribers with the default EventBus; registering twice or unregistering an absent
 * subscriber does nothing.
 */
object BusRegistry {

    fun register(subscriber: Any) {
        val bus = EventBus.getDefault()
        if (!bus.isRegistered(subscriber)) bus.register(subscriber)
    }

    fun unregister(subscriber: Any) {
        val bus = EventBus.getDefault()
        if (bus.isRegistered(subscriber)) bus.unregister(subscriber)
    }

    fun post(event: Any) {
        EventBus.getDefault().post(event)
    }
}
