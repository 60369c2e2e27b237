/*
 * Starts the config and user loads concurrently in the receiving scope, then awaits both and
 * returns them as a config-first pair, so total time tracks the slower request.
 */
package com.norvovia.viewmodel

import com.google.gson.JsonElement
import com.vellevik.lib_base.network.BaseResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * @InjectedVariables (父 -> 本函数 可见的变量):
 *   liveId: String
 */
internal suspend fun CoroutineScope.loadPageCore(liveId: String): Pair<BaseResponse<JsonElement>?, BaseResponse<JsonElement>?> {
    val configDeferred = async { loadConfig(liveId) }
    val userDeferred = async { loadUser(liveId) }
    return configDeferred.await() to userDeferred.await()
}
