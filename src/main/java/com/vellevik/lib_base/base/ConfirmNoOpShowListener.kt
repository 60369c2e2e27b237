/*
 * Show listener whose onShow is empty, so showing triggers no work.
 */
package com.vellevik.lib_base.base

import android.content.DialogInterface

internal class ConfirmNoOpShowListener : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        // No-op
    }
}
