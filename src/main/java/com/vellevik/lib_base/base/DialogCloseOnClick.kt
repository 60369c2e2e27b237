/*
 * Click listener that closes the captured dialog by calling dismiss on any click.
 */
package com.vellevik.lib_base.base

import android.view.View

internal class DialogCloseOnClick(
    private val dialog: MsgDialog,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
