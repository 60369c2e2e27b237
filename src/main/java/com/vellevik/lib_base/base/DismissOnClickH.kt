/*
 * Click listener that dismisses its message dialog on every click, ignoring which view was
 * clicked.
 */
package com.vellevik.lib_base.base

import android.view.View

private class DismissOnClickH(private val dialog: MsgDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
