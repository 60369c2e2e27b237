package events

import org.greenrobot.eventbus.EventBus

/**
 * The app's event bus: the default EventBus.
 */
object EventDispatcher {
    fun getDefault(): EventBus = EventBus.getDefault()
}
