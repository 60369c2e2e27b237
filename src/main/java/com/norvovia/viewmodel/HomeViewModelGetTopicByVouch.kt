/*
 * Fetches a page of history topics and publishes them on recentHistorySharedFlow; on failure it
 * emits the error text on errorMessageFlow and shows a toast.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.utils.SPUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.AppManager
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.utils.LiveRoomsSwitchUtils

internal suspend fun HomeViewModel.getTopicByVouch(pageIndex: Int, pageSize: Int) {
    val hashMap = hashMapOf(
        "pageindex" to pageIndex.toString(),
        "pagesize" to pageSize.toString(),
        "cookieVal" to SPUtils.getString("vz_encryid", "")
    )
    // zbid is sent only when a room id is available, and audit builds also send isDemo=1.
    LiveRoomsSwitchUtils.getZBId()?.let { hashMap["zbid"] = it }
    if (VzanSPUtils.isAuditVersion) {
        hashMap["isDemo"] = "1"
    }

    val response = AppManager.getTopicByVouch(hashMap)
    // Only the first page dismisses loading.
    if (pageIndex == 1) {
        dismissLoading()
    }

    if (response.isSuccess) {
        val list = response.dataObj as? List<HistoryTopicBean>
        recentHistorySharedFlow.emit(list ?: emptyList())
    } else {
        errorMessageFlow.emit(response.msg ?: "接口异常")
        ToastUtil.j(response.msg)
    }
}
