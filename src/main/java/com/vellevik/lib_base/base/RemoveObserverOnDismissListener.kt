/*
 * When the dialog is dismissed, unregisters the MsgDialog from the activity's lifecycle observers;
 * activities that are not FragmentActivity are skipped, because the code reaches the lifecycle
 * only through that type.
 */
package com.vellevik.lib_base.base

import android.app.Activity
import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity

/**
 * Dialog 隐藏时，移除 Activity 上注册的生命周期监听
 */
private class RemoveObserverOnDismissListener(
    private val activity: Activity,
    private val dialog: MsgDialog
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        // 关闭弹框时，移除生命周期监听
        if (activity is FragmentActivity) {
            activity.lifecycle.removeObserver(dialog)
        }
    }
}
