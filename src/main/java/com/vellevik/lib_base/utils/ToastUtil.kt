package com.vellevik.lib_base.utils

import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Toast
import com.vellevik.lib_base.base.AppContextHolder2
import com.vellevik.lib_base.databinding.ToastCustomBinding

/**
 * Short toasts in the app's own look (layout toast_custom), in the middle of the screen.
 */
object ToastUtil {

    @Suppress("DEPRECATION")
    fun show(msg: String) {
        val context = AppContextHolder2.getContext()
        val binding = ToastCustomBinding.inflate(LayoutInflater.from(context))
        binding.messageText.text = msg
        Toast(context).apply {
            duration = Toast.LENGTH_SHORT
            view = binding.root
            setGravity(Gravity.CENTER, 0, 0)
        }.show()
    }

    // The other names the app's callers use for the same short toast.
    fun showToast(msg: String?) = show(msg.orEmpty())
    fun showMessage(msg: String?) = show(msg.orEmpty())
    fun showError(msg: String?) = show(msg.orEmpty())
    fun showErrorToast(msg: String?) = show(msg.orEmpty())
    fun showTip(msg: String?) = show(msg.orEmpty())
    fun toast(msg: String?) = show(msg.orEmpty())
    fun m(msg: String?) = show(msg.orEmpty())
    fun j(msg: String?) = show(msg.orEmpty())
    fun n(msg: String?) = show(msg.orEmpty())
}
