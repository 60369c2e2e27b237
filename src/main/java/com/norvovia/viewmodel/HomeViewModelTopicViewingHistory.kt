/*
 * Fetches one page of topic viewing history through AppManager and publishes it on HomeViewModel's
 * flows. The request form carries the paging values, the stored vz_encryid value and, in audit
 * builds, a demo flag; failures go to errorMessageFlow and a toast.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.utils.SPUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager

suspend fun HomeViewModel.loadTopicViewingHistory(pageIndex: Int, pageSize: Int) {
    val formData = HashMap<String, String?>()
    formData["pageindex"] = pageIndex.toString()
    formData["pagesize"] = pageSize.toString()
    formData["cookieVal"] = SPUtils.getString("vz_encryid", "")
    if (VzanSPUtils.isAuditVersion) {
        formData["isDemo"] = "1"
    }
    val res = AppManager.getTopicViewingHistory(formData)
    // The first page replaces any previously loaded history
    if (pageIndex == 1) {
        currentPage = 1
    }
    if (res.isSuccess) {
        // A null dataObj is emitted as an empty list.
        historyListSharedFlow.emit(res.dataObj ?: listOf())
    } else {
        // The fallback text goes only to the flow; the toast gets msg as returned.
        errorMessageFlow.emit(res.msg ?: "接口异常")
        ToastUtil.showToast(res.msg)
    }
}
