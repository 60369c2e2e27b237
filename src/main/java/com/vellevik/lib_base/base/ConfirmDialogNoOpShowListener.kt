/*
 * Defines a file-private singleton OnShowListener whose onShow does nothing when the dialog
 * appears.
 */
package com.vellevik.lib_base.base

import android.content.DialogInterface

//<editor-fold defaultstate="collapsed" desc="默认监听器">
private object ConfirmDialogNoOpShowListener : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        // 默认不处理
    }
}
//</editor-fold>
