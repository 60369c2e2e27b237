package com.norvovia.viewmodel

import com.norvovia.bean.FollowInfoBean

/**
 * 关注信息读取结果。
 */
data class FollowInfoLoadResult(
    val isReady: Boolean,
    val followInfo: FollowInfoBean?,
)
