/*
 * Fetches raw user info for a live id; exceptions become null, while unsuccessful responses pass
 * through unchecked.
 */
package com.norvovia.viewmodel

import com.google.gson.JsonElement
import com.vellevik.lib_base.network.BaseResponse
import com.norvovia.api.MineManager

/**
 * @InjectedVariables (父 -> 本函数 可见的变量):
 *   liveId: String
 */
internal suspend fun loadUser(liveId: String): BaseResponse<JsonElement>? {
    return runCatching { MineManager.getUserInfo(liveId) }.getOrNull()
}
