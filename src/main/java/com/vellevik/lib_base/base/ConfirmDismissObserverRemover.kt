/*
 * Removes the dialog as a lifecycle observer of its activity once the dialog is dismissed.
 */
package com.vellevik.lib_base.base

import android.app.Activity
import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity

internal class ConfirmDismissObserverRemover(
    private val activity: Activity,
    private val dialog: MsgDialog,
) : DialogInterface.OnDismissListener {

    override fun onDismiss(di: DialogInterface?) {
        // For an activity that is not a FragmentActivity, dismissal has no effect here.
        if (activity is FragmentActivity) {
            activity.lifecycle.removeObserver(dialog)
        }
    }
}
