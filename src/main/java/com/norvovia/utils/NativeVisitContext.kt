package com.norvovia.utils

/**
 * Who is looking at which room; a visit is reported once per page for each such context.
 */
data class NativeVisitContext(
    val roomId: String?,
    val roomRevision: Long,
    val userId: String,
    val isLogin: Boolean,
)
