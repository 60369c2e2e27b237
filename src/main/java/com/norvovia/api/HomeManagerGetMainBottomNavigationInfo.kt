/*
 * Fetches bottom navigation bar info for one zbid and returns failures as a BaseResponse. It
 * builds the query map inline instead of using HttpParamsUtils.
 */
package com.norvovia.api

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.toRequestErrorResponse
import com.vellevik.lib_base.network.withFailureMessage
import com.norvovia.bean.MainBottomMenuBean
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

suspend fun getMainBottomNavigationInfoResponse(zbid: String): BaseResponse<MainBottomMenuBean> =
    coroutineScope {
        try {
            val sites = HomeManager.api
            // The map always carries exactly two entries: zbid from the caller and terminal fixed
            // to "1".
            sites.getBottomNaviBarInfo(hashMapOf("zbid" to zbid, "terminal" to "1")).withFailureMessage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ensureActive()
            e.toRequestErrorResponse()
        }
    }
