/*
 * Show listener that ignores the show event and does no work.
 */
package com.vellevik.lib_base.base

import android.content.DialogInterface

internal class CompanionNoOpShowListener : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        // No-op
    }
}
