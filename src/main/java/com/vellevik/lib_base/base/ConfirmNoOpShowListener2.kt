/*
 * Show listener that receives the show event and deliberately does nothing.
 */
package com.vellevik.lib_base.base

import android.content.DialogInterface

internal class ConfirmNoOpShowListener2 : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        // No-op
    }
}
