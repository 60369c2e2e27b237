package vzan.live.chuan_shan_jia.utils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import vzan.live.chuan_shan_jia.api.PangolinManager

/**
 * The ids of the dramas the user has collected, as the service last reported them (null before
 * the first answer).
 */
object PangolinCollectionUtils {
    private val collection = MutableStateFlow<HashSet<Long>?>(null)

    fun getCollectionFlow(): StateFlow<HashSet<Long>?> = collection.asStateFlow()

    suspend fun refresh() {
        val response = PangolinManager.getFavoriteDramaIdsByUid()
        if (response.isSuccess) collection.value = HashSet(response.dataBean.orEmpty())
    }
}
