/*
 * Stops the activity's lifecycle from notifying the dialog once the dialog is dismissed.
 */
package com.vellevik.lib_base.base

import android.app.Activity
import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity

internal class DialogDismissObserverRemover(
    private val activity: Activity,
    private val dialog: MsgDialog,
) : DialogInterface.OnDismissListener {

    override fun onDismiss(di: DialogInterface?) {
        // Only a FragmentActivity exposes a lifecycle here; other activities are skipped.
        if (activity is FragmentActivity) {
            activity.lifecycle.removeObserver(dialog)
        }
    }
}
