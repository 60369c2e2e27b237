package com.vellevik.lib_base.base

import android.view.View

/**
 * Invokes the captured action, then dismisses the dialog.
 */
internal class InvokeThenDismissOnClick(
    private val action: (MsgDialog) -> Unit,
    private val dialog: MsgDialog,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Runs before dismiss, so if the action throws the dialog stays open.
        action(dialog)
        dialog.dismiss()
    }
}
