/*
 * Checks for a hotfix update by sending the package name, a fixed base version and the stored user
 * id; the reply, or an error response on failure, is returned.
 */
package com.norvovia.api

import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.bean.TinkerUpdateInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * tinker 热修复请求
 */
suspend fun CoroutineScope.upgradeTinkerVersionRequest(): BaseResponse<TinkerUpdateInfo> =
    try {
        // baseVersion is a literal rather than a value read from the build, so it stays the same
        // across app versions until it is edited here.
        AppManager.getApiService().checkHotfixVersion(
            mutableMapOf(
                "packageName" to AppContextHolder2.getContext().packageName,
                "baseVersion" to "26.11.19.154009",
                "userId" to VzanSPUtils.getUserId(),
            )
        ).withFailureMessage()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ensureActive()
        e.toRequestErrorResponse()
    }
