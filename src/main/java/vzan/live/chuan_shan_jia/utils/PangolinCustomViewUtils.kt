package vzan.live.chuan_shan_jia.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps the collect button of the drama on screen in step with the service after the room changed.
 */
object PangolinCustomViewUtils {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun refreshCollectionState(dramaId: Long) {
        scope.launch { PangolinCollectionUtils.refresh() }
    }
}
