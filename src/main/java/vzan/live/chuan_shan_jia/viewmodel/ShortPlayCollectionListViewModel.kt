/*
 * Keeps the user's paged favorites list of short plays in a StateFlow. loadList(1) cancels any
 * page loads still running, clears the list and fetches page 1, while later pages append to the
 * current list. Two collectors started in init keep the list in step. One drops items whose drama
 * id has left the collection id set. The other re-emits the current list whenever records update.
 */
package vzan.live.chuan_shan_jia.viewmodel

import androidx.lifecycle.viewModelScope
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.base.DataWrapper
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vzan.live.chuan_shan_jia.api.PangolinManager
import vzan.live.chuan_shan_jia.bean.ShortPlayItemBean
import vzan.live.chuan_shan_jia.utils.PangolinCollectionUtils
import vzan.live.chuan_shan_jia.utils.PangolinRecordsUpdateUtils

class ShortPlayCollectionListViewModel : BaseViewModel() {

    private val listState by lazy {
        MutableStateFlow<DataWrapper<ArrayList<ShortPlayItemBean>>>(DataWrapper())
    }
    val listFlow by lazy { listState.asStateFlow() }

    /**
     * This is a child of viewModelScope's Job. Cancelling it stops only page loads, and page loads
     * also end when the ViewModel is cleared.
     */
    private var pageLoadsJob: Job = SupervisorJob(viewModelScope.coroutineContext[Job])

    init {
        viewModelScope.launch {
            PangolinCollectionUtils.getCollectionFlow()
                .collect(CollectionFilterCollector())
        }
        viewModelScope.launch {
            PangolinRecordsUpdateUtils.updateFlow
                .collect(RecordsUpdateCollector())
        }
    }

    fun loadList(page: Int) {
        if (page == 1) {
            // A cancelled Job cannot start new children, so it is replaced before page 1 is
            // launched into it.
            pageLoadsJob.cancel()
            pageLoadsJob = SupervisorJob(viewModelScope.coroutineContext[Job])
            onRefresh()
        }
        viewModelScope.launch(pageLoadsJob) {
            loadListPage(page, this)
        }
    }

    /** 只保留仍在收藏 id 集合中的短剧 */
    private inner class CollectionFilterCollector : FlowCollector<HashSet<Long>?> {
        override suspend fun emit(value: HashSet<Long>?) {

            // Example: with ids {5} and items "5", "abc" and "7", only "5" stays. A null id set
            // drops every item, and a null list stays null.
            val current = listState.value.data?.filter {
                val id = it.dramaId?.toLongOrNull()
                id != null && value?.contains(id) == true
            }
            listState.emit(DataWrapper(current as ArrayList<ShortPlayItemBean>?))
        }
    }

    private inner class RecordsUpdateCollector : FlowCollector<Any?> {
        override suspend fun emit(value: Any?) {
            // The emitted value is ignored, and the current list is pushed again in a new wrapper.
            listState.emit(DataWrapper(listState.value.data))
        }
    }

    private fun onRefresh() {
        listState.value = DataWrapper(arrayListOf())
    }

    /** Appends page [page] of the list as the service returns it. */
    private suspend fun loadListPage(page: Int, scope: CoroutineScope) {
        // The page size is fixed at 20, and both parameters are sent as strings.
        val response = PangolinManager.userFavoritesPage(mapOf("page" to page.toString(), "pageSize" to "20"))
        // A refresh that cancelled this load mid-request stops this stale page from appending to
        // the new list. A failed response leaves the list unchanged.
        if (!response.isSuccess || !scope.isActive) return
        // The items are copied into a new list, so the emitted state is a fresh list rather than a
        // mutation of the one collectors already hold.
        val items = ArrayList(listState.value.data.orEmpty())
        items.addAll(response.dataBean?.list.orEmpty())
        listState.emit(DataWrapper(items))
    }
}
