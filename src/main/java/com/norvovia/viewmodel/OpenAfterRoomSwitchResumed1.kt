package com.norvovia.viewmodel

import androidx.fragment.app.FragmentActivity
import kotlin.Triple

internal class OpenAfterRoomSwitchResumed1(
    private val expectedOwner: Triple<*, *, *>,
    private val viewModel: HomeViewModel,
    private val host: FragmentActivity,
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Skips the action once the owner no longer equals expectedOwner or the host is
        // finishing.
        if (expectedOwner == viewModel.lastTriple && !host.isFinishing) {
            action()
        }
    }
}
