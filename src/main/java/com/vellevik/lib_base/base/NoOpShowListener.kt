/*
 * Show listener with an empty onShow; showing the dialog triggers nothing.
 */
package com.vellevik.lib_base.base

import android.content.DialogInterface

internal class NoOpShowListener : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        // No-op
    }
}
