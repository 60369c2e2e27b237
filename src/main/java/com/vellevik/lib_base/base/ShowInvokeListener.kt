package com.vellevik.lib_base.base

import android.content.DialogInterface

/**
 * Invokes the captured action when the dialog is shown.
 */
internal class ShowInvokeListener(
    private val action: () -> Unit,
) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        // The shown dialog is not passed on; the action takes no arguments.
        action()
    }
}
