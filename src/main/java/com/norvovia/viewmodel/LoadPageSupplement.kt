package com.norvovia.viewmodel

import com.norvovia.viewmodel.NativeMineViewModel.SupplementalData


/**
 * @InjectedVariables (父 -> 本函数 可见的变量):
 *   viewModel: NativeMineViewModel, liveId: String, menuState: MinePageBuilder.MenuConfig
 */
internal suspend fun loadPageSupplement(viewModel: NativeMineViewModel, liveId: String, menuState: MinePageBuilder.MenuConfig): SupplementalData {
    // Not wrapped in runCatching, so a delegate exception reaches the caller.
    return NativeMineViewModel.resumeLoadSupplementalData(viewModel, liveId, menuState)
}
