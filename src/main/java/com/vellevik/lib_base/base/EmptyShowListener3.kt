/*
 * Show listener whose onShow does nothing and ignores the shown dialog.
 */
package com.vellevik.lib_base.base

import android.content.DialogInterface

/**
 * 空的Show回调
 */
class EmptyShowListener3: DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {

    }
}
