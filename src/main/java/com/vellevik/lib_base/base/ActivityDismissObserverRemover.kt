/*
 * Detaches the dialog from the host activity's lifecycle when the dialog is dismissed.
 */
package com.vellevik.lib_base.base

import android.app.Activity
import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity

internal class ActivityDismissObserverRemover(
    private val activity: Activity,
    private val dialog: MsgDialog,
) : DialogInterface.OnDismissListener {

    override fun onDismiss(di: DialogInterface?) {
        // A plain Activity has no lifecycle to detach from, so nothing happens.
        if (activity is FragmentActivity) {
            activity.lifecycle.removeObserver(dialog)
        }
    }
}
