package com.vellevik.lib_base.base

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.vellevik.lib_base.R
import com.vellevik.lib_base.databinding.DialogMsgBinding

/**
 * Title, content and cancel/ok buttons of layout dialog_msg, in a window of the given width. Callers
 * fill mViewBinding and may add the dialog to the activity's lifecycle, so it is dismissed when the
 * activity is destroyed.
 */
class MsgDialog(activity: Activity, width: Int) :
    Dialog(activity, R.style.MsgDialogThemeR16), DefaultLifecycleObserver {

    val mViewBinding: DialogMsgBinding = DialogMsgBinding.inflate(layoutInflater)

    init {
        setContentView(mViewBinding.root)
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        dismiss()
    }
}
