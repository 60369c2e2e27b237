/*
 * On dismissal, detaches the dialog from a FragmentActivity's lifecycle, then runs the captured
 * action.
 */
package com.vellevik.lib_base.base

import android.app.Activity
import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity

internal class DismissObserverAndAction(
    private val activity: Activity,
    private val dialog: MsgDialog,
    private val action: () -> Unit,
) : DialogInterface.OnDismissListener {

    override fun onDismiss(di: DialogInterface?) {
        if (activity is FragmentActivity) {
            activity.lifecycle.removeObserver(dialog)
        }
        // Runs for every activity type, always after the observer has been removed.
        action()
    }
}
