/*
 * Shows a dialog but catches the IllegalStateException that show throws once the host's state is
 * saved, logging it instead of crashing.
 */
package com.norvovia.utils

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.vellevik.lib_base.utils.LogUtils

fun DialogFragment.showSafe(fragmentManager: FragmentManager, tag: String) {
    try {
        show(fragmentManager, tag)
    } catch (e: IllegalStateException) {
        LogUtils.i("DialogFragment", "显示Dialog失败: ${e.message}")
    }
}
