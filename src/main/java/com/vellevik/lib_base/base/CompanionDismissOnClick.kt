/*
 * Click listener that dismisses the captured dialog, whichever view was clicked.
 */
package com.vellevik.lib_base.base

import android.view.View

internal class CompanionDismissOnClick(
    private val dialog: MsgDialog,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
