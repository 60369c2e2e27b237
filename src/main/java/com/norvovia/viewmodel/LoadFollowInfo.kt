/*
 * Requests follow info for a live id, sent under the zbId key, and returns the payload only on
 * success; thrown errors also yield null.
 */
package com.norvovia.viewmodel

import com.norvovia.api.HomeManager
import com.norvovia.bean.FollowInfoBean

/**
 * @InjectedVariables (父 -> 本函数 可见的变量):
 *   liveId: String
 */
internal suspend fun loadFollowInfo(liveId: String): FollowInfoBean? {
    val followResp = runCatching {
        HomeManager.getFollowInfo(
            hashMapOf("zbId" to liveId),
        )
    }.getOrNull()
    return followResp?.takeIf { it.isSuccess }?.dataBean
}
