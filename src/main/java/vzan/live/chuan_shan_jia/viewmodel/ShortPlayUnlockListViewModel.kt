/*
 * Keeps the paged list of unlocked short plays in a StateFlow, fetched 20 items per page. Page 1
 * cancels earlier page loads, clears the list and starts over, while later pages append. A
 * collector started in init re-emits the current list whenever records update.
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
import vzan.live.chuan_shan_jia.utils.PangolinRecordsUpdateUtils

/**
 * 短剧解锁列表 ViewModel
 * 收集 [PangolinRecordsUpdateUtils] 的更新 Flow，并分页加载列表
 */
class ShortPlayUnlockListViewModel : BaseViewModel() {

    private val listState by lazy { MutableStateFlow<DataWrapper<ArrayList<ShortPlayItemBean>>>(DataWrapper()) }
    val listFlow by lazy { listState.asStateFlow() }
    /**
     * This is a child of viewModelScope's Job, so cancelling it affects only page loads.
     */
    private var pageLoadsJob: Job = SupervisorJob(viewModelScope.coroutineContext[Job])
    init {
        viewModelScope.launch {
            PangolinRecordsUpdateUtils.updateFlow.collect(UnlockCollector())
        }
    }
    
    fun loadList(page: Int) {
        if (page == 1) {
            // The cancelled Job is replaced because a cancelled Job cannot take new children.
            pageLoadsJob.cancel()
            pageLoadsJob = SupervisorJob(viewModelScope.coroutineContext[Job])
            onRefresh()
        }
        viewModelScope.launch(pageLoadsJob) {
            loadListPage(page, this)
        }
    }

    private inner class UnlockCollector : FlowCollector<Any?> {
        override suspend fun emit(value: Any?) {
            // The update value is ignored, and the existing list is wrapped again and emitted.
            listState.emit(DataWrapper(listState.value.data))
        }
    }


    private fun onRefresh() {
        listState.value = DataWrapper(arrayListOf())
    }

    /** Appends page [page] of the list as the service returns it. */
    private suspend fun loadListPage(page: Int, scope: CoroutineScope) {
        val response = PangolinManager.upLocakPage(mapOf("page" to page.toString(), "pageSize" to "20"))
        // This drops the page if the request failed, or if a page-1 refresh cancelled this load
        // while it was waiting.
        if (!response.isSuccess || !scope.isActive) return
        // A new list is built from the current items plus the page's items, so the state already
        // emitted is never mutated.
        val items = ArrayList(listState.value.data.orEmpty())
        items.addAll(response.dataBean?.list.orEmpty())
        listState.emit(DataWrapper(items))
    }
}
