/*
 * Loads one page of twenty project records, adding the category and province filters unless either
 * is -100, and publishes the records on recordsSharedFlow.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.utils.ToastUtil
import com.norvovia.api.AppManager
import com.norvovia.bean.JdtProjectListBean

internal suspend fun HomeViewModel.getJdtProjectList(pageIndex: String, categoryId: Int, provinceCode: Int) {
    val params = hashMapOf(
        "pageIndex" to pageIndex,
        "pageSize" to "20"
    )
    // -100 means "no filter"
    if (categoryId != -100) {
        params["categoryId"] = categoryId.toString()
    }
    if (provinceCode != -100) {
        params["provinceCode"] = provinceCode.toString()
    }

    val response = AppManager.getJdtProjectList(params)
    // Loading is dismissed before the result check, so it closes on both outcomes.
    dismissLoading()

    if (response.isSuccess) {
        val bean = response.dataBean as? JdtProjectListBean
        val records = bean?.records
        // Missing records and failures both emit an empty list, so every request yields one
        // emission.
        if (records != null) {
            recordsSharedFlow.emit(records)
        } else {
            recordsSharedFlow.emit(emptyList())
        }
    } else {
        recordsSharedFlow.emit(emptyList())
        ToastUtil.j(response.msg)
    }
}
