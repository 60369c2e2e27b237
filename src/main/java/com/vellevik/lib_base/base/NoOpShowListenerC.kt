/*
 * Show listener that ignores every show event and runs no code.
 */
package com.vellevik.lib_base.base

import android.content.DialogInterface

private class NoOpShowListenerC : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {}
}
