/*
 * Defines a file-private OnShowListener class; every instance ignores the show event.
 */
package com.vellevik.lib_base.base

import android.content.DialogInterface

private class ConfirmDialogShowListener : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        // 默认不处理
    }
}
