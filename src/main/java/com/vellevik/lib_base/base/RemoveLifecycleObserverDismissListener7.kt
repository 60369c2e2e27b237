/*
 * On dismiss, removes the held MsgDialog, not the passed-in dialog, from the activity's lifecycle
 * observers; an activity that is not a FragmentActivity is left untouched.
 */
package com.vellevik.lib_base.base

import android.app.Activity
import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity

/**
 * 弹窗消失时移除生命周期观察者
 */
class RemoveLifecycleObserverDismissListener7(private val activity: Activity, private val dialog: MsgDialog): DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        (activity as? FragmentActivity)?.let { activity ->
            activity.lifecycle.removeObserver(this.dialog)
        }
    }
}
