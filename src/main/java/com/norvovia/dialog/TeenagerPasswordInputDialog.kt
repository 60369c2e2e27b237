/*
 * The title is chosen from TeenModeManager.isTeenModeEnabled when the view is set up, while
 * onConfirm reads the flag again at tap time. The trimmed input must be exactly four digits. When
 * the mode is on, it must pass verifyPassword to turn the mode off; when off, it becomes the new
 * password and the mode turns on. Any rejected input shows a toast and keeps the dialog open.
 */
package com.norvovia.dialog

import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvovia.base.BaseFragmentDialog
import com.norvovia.databinding.DialogTeenagerPasswordBinding
import com.norvovia.utils.TeenModeManager
import com.vellevik.lib_base.utils.ToastUtil

/**
 * Turns teen mode on with a new 4-digit password, or off again once the same password is given.
 */
class TeenagerPasswordInputDialog : BaseFragmentDialog<DialogTeenagerPasswordBinding>() {

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): DialogTeenagerPasswordBinding =
        DialogTeenagerPasswordBinding.inflate(inflater, container, false)

    override fun initView() {
        binding.tvTitle.text = if (TeenModeManager.isTeenModeEnabled) "输入密码关闭青少年模式" else "设置密码开启青少年模式"
        binding.tvCancel.setOnClickListener { dismiss() }
        binding.tvConfirm.setOnClickListener { onConfirm(binding.etPassword.text.toString().trim()) }
    }

    /**
     * Sizes the window to its content rather than the base dialog's layout.
     */
    override fun setWindowLayout() {
        dialog?.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun onConfirm(password: String) {
        // "123" and "12a4" are rejected; " 1234 " passes, because the caller trimmed it.
        if (!password.matches(Regex("[0-9]{4}"))) {
            ToastUtil.show("请输入4位数字密码")
            return
        }
        if (TeenModeManager.isTeenModeEnabled) {
            if (!TeenModeManager.verifyPassword(password)) {
                ToastUtil.show("密码错误")
                return
            }
            TeenModeManager.isTeenModeEnabled = false
            ToastUtil.show("青少年模式已关闭")
        } else {
            // The password is saved before the mode is turned on.
            TeenModeManager.password = password
            TeenModeManager.isTeenModeEnabled = true
            ToastUtil.show("青少年模式已开启")
        }
        dismiss()
    }
}
