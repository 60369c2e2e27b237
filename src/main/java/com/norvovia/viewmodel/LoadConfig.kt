package com.norvovia.viewmodel

import com.google.gson.JsonElement
import com.vellevik.lib_base.network.BaseResponse
import com.norvovia.api.MineManager

/**
 * The room's "mine" menu config; any exception thrown by the request yields null.
 */
internal suspend fun loadConfig(liveId: String): BaseResponse<JsonElement>? {
    return runCatching { MineManager.getConfig(liveId) }.getOrNull()
}
