/*
 * Fetches exclusive live topics for the query map; failure throws IllegalStateException carrying
 * the response message or a fallback.
 */
package com.norvovia.viewmodel

import com.norvovia.api.HomeManager
import com.norvovia.bean.TopicBean

internal suspend fun loadExclusiveLiveData(map: HashMap<String, String>): List<TopicBean>? {
    val response = HomeManager.getExclusiveLiveList(map)
    if (response.isSuccess) {
        return response.dataBean
    }
    throw IllegalStateException(response.msg ?: "专属直播加载失败，请稍后重试")
}
