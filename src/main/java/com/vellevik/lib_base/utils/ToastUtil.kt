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
}
