package com.norvovia.viewmodel

/**
 * Reloads the whole page (loadLiveInfo with refresh). Anything it throws reaches the caller.
 */
internal suspend fun NativeHomeViewModel.reloadAllForAgentBind() {
    loadLiveInfo(true)
}
