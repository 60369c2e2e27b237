/*
 * Click listener that dismisses its captured dialog; the clicked view is ignored.
 */
package com.vellevik.lib_base.base

import android.view.View

internal class ConfirmDismissOnClick(
    private val dialog: MsgDialog,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
