/*
 * Dismisses the wrapped MsgDialog on every click, whatever view was clicked.
 */
package com.vellevik.lib_base.base

import android.view.View

/**
 * 关闭弹窗点击事件
 */
class DismissDialogClickListener1(private val dialog: MsgDialog): View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
