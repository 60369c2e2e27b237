/*
 * Pairs a store's protected flag with its follow-info load result.
 */
package com.norvovia.viewmodel

data class UserAgentStoreLoadResult(
    val storeIsProtected: Boolean,
    val followInfoResult: FollowInfoLoadResult
)
