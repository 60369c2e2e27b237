/*
 * Click listener that calls dismiss on its captured dialog, ignoring the clicked view.
 */
package com.vellevik.lib_base.base

import android.view.View

internal class DialogDismissOnClick(
    private val dialog: MsgDialog,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
