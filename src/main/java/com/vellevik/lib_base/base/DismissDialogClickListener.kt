/*
 * Closes the wrapped MsgDialog when the view carrying this file-private listener is clicked.
 */
package com.vellevik.lib_base.base

import android.view.View

/**
 * 点击关闭当前弹框的监听器
 */
private class DismissDialogClickListener(
    private val dialog: MsgDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // 关闭弹框
        dialog.dismiss()
    }
}
