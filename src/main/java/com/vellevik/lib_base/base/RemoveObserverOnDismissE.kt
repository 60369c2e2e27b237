/*
 * Dismiss listener that detaches the stored message dialog from its activity's lifecycle once the
 * dialog is dismissed.
 */
package com.vellevik.lib_base.base

import android.app.Activity
import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity

private class RemoveObserverOnDismissE(private val activity: Activity, private val dialog: MsgDialog) :
    DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // The passed DialogInterface is ignored; only a FragmentActivity has its lifecycle
        // touched, so other activities remove nothing.
        if (activity is FragmentActivity)
            activity.lifecycle.removeObserver(this.dialog)
    }
}
