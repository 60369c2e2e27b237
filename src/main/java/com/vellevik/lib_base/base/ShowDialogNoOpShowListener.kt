/*
 * Show listener that ignores the show event and performs no work.
 */
package com.vellevik.lib_base.base

import android.content.DialogInterface

internal class ShowDialogNoOpShowListener : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        // No-op
    }
}
