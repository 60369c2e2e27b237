package com.vellevik.lib_base.base

import android.view.View

/**
 * Invokes the captured action, then dismisses the dialog.
 */
internal class InvokeThenDismissOnClickAlt(
    private val action: (MsgDialog) -> Unit,
    private val dialog: MsgDialog,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Action receives the still-open dialog; dismiss follows only if it returns normally.
        action(dialog)
        dialog.dismiss()
    }
}
