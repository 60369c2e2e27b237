package com.norvovia.viewmodel

/**
 * Same effect as reloadAll. Anything it throws reaches the caller.
 */
internal suspend fun NativeHomeViewModel.reloadAllForAgentBind() {
    reloadAll()
}
