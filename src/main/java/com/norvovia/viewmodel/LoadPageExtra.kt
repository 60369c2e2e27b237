package com.norvovia.viewmodel

import com.norvovia.viewmodel.NativeMineViewModel.UserInfoExtras

/**
 * @InjectedVariables (父 -> 本函数 可见的变量):
 *   viewModel: NativeMineViewModel, liveId: String, resolvedUserId: String
 */
internal suspend fun loadPageExtra(viewModel: NativeMineViewModel, liveId: String, resolvedUserId: String): UserInfoExtras {
    // Exceptions from the delegate propagate; unlike loadUser, nothing here turns failure into
    // null.
    return NativeMineViewModel.resumeLoadUserInfoExtras(viewModel, liveId, resolvedUserId)
}
