/*
 * File-private singleton OnShowListener whose onShow callback takes no action at all.
 */
package com.vellevik.lib_base.base

import android.content.DialogInterface

private object DialogNoOpShowListener : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        // 默认不处理
    }
}
