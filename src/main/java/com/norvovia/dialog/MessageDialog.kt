/*
 * Builds and shows a two-button message dialog over CommonDialog with a DialogMessageBinding
 * layout, in a plain form and a colour-styled form. Each call makes a new dialog, fills the
 * binding inside the onInitView block and then calls show. A null title hides the title view, and
 * the message is parsed as HTML. Each button dismisses the dialog before running its optional
 * callback. Neither method returns the dialog, so callers act only through the callbacks.
 */
package com.norvovia.dialog

import android.content.Context
import android.text.Html
import androidx.annotation.ColorRes
import com.norvovia.R
import com.norvovia.base.CommonDialog
import com.norvovia.databinding.DialogMessageBinding
import resource.ColorResolver

class MessageDialog {
    companion object {
        /**
         * Uses the layout's own button styling and leaves the cancel button's visibility as the
         * layout sets it; by default the buttons read 确定 and 取消.
         */
        fun showMessage(
            context: Context,
            title: String? = null,
            message: String,
            confirmText: String = "确定",
            cancelText: String = "取消",
            onConfirm: (() -> Unit)? = null,
            onCancel: (() -> Unit)? = null,
            canceledOnTouchOutside: Boolean = false
        ) {
            // The binding factory inflates without attaching to the parent group.
            val dialog = CommonDialog(context, { inflater, group -> DialogMessageBinding.inflate(inflater, group, false) })
            dialog.setCanceledOnTouchOutsideBase(canceledOnTouchOutside)
            // All view setup runs inside this block, which receives the inflated binding.
            dialog.onInitView { binding ->
                with(binding) {
                    // 设置标题
                    title?.let {
                        // The title is set as plain text, unlike the message, which goes through
                        // Html.fromHtml with FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH, so
                        // paragraphs are split by a single line break; for example
                        // "<p>a</p><p>b</p>" shows a and b on consecutive lines, and a literal '<'
                        // in the message is read as markup.
                        titleView.text = it
                        titleView.visibility = android.view.View.VISIBLE
                    } ?: run {
                        titleView.visibility = android.view.View.GONE
                    }

                    // 设置消息内容
                    messageView.text = Html.fromHtml(message, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)

                    // 设置按钮文字
                    confirmButton.text = confirmText
                    cancelButton.text = cancelText

                    // 设置按钮点击事件
                    confirmButton.setOnClickListener {
                        // Dismissing first means the callback runs only after the dialog has been
                        // told to close.
                        dialog.dismissSafely()
                        onConfirm?.invoke()
                    }

                    cancelButton.setOnClickListener {
                        dialog.dismissSafely()
                        onCancel?.invoke()
                    }
                }
            }

            dialog.show()
        }

        /**
         * 显示自定义样式的消息对话框
         * @param context 上下文对象
         * @param title 标题文本
         * @param message 消息内容
         * @param confirmText 确定按钮文本
         * @param cancelText 取消按钮文本
         * @param confirmBgColor 确定按钮背景色
         * @param cancelBgColor 取消按钮背景色
         * @param confirmTextColor 确定按钮文字颜色
         * @param cancelTextColor 取消按钮文字颜色
         * @param onConfirm 确定按钮点击回调
         * @param onCancel 取消按钮点击回调
         * @param canceledOnTouchOutside 触摸外部是否取消弹窗
         * @param showCancel 是否显示取消按钮
         */
        fun showStyledMessage(
            context: Context,
            title: String? = null,
            message: String,
            confirmText: String = "确定",
            cancelText: String = "取消",
            @ColorRes confirmBgColor: Int = R.color.checkout_confirm_bg_color,
            @ColorRes cancelBgColor: Int = R.color.checkout_cancel_bg_color,
            @ColorRes confirmTextColor: Int = R.color.white,
            @ColorRes cancelTextColor: Int = R.color.text_title,
            onConfirm: (() -> Unit)? = null,
            onCancel: (() -> Unit)? = null,
            canceledOnTouchOutside: Boolean = false,
            showCancel: Boolean = true
        ) {
            // Same setup as showMessage, plus button colours and an optional cancel button.
            val dialog = CommonDialog(context, { inflater, group -> DialogMessageBinding.inflate(inflater, group, false) })
            dialog.setCanceledOnTouchOutsideBase(canceledOnTouchOutside)
            dialog.onInitView { binding ->
                with(binding) {
                    // 设置标题
                    title?.let {
                        titleView.text = it
                        titleView.visibility = android.view.View.VISIBLE
                    } ?: run {
                        titleView.visibility = android.view.View.GONE
                    }

                    // 设置消息内容
                    messageView.text = Html.fromHtml(message, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)

                    // 设置按钮文字
                    confirmButton.text = confirmText
                    cancelButton.text = cancelText

                    // 设置按钮文字颜色
                    confirmButton.setTextColor(ColorResolver.getColor(confirmTextColor))
                    // The colour parameters are @ColorRes ids, and each is turned into a colour
                    // value by ColorResolver.getColor before it reaches the button.
                    cancelButton.setTextColor(ColorResolver.getColor(cancelTextColor))
                    confirmButton.setSolidColor(ColorResolver.getColor(confirmBgColor))
                    cancelButton.setSolidColor(ColorResolver.getColor(cancelBgColor))
                    // Both refresh calls come after the text and solid colours have been set on
                    // the buttons.
                    confirmButton.refresh()
                    cancelButton.refresh()

                    // 设置按钮显示状态
                    if (showCancel) {
                        // With showCancel false the cancel button is GONE, which leaves confirm as
                        // the only button.
                        cancelButton.visibility = android.view.View.VISIBLE
                    } else {
                        cancelButton.visibility = android.view.View.GONE
                    }

                    // 设置按钮点击事件
                    confirmButton.setOnClickListener {
                        // As in showMessage, the dialog is dismissed before onConfirm runs.
                        dialog.dismissSafely()
                        onConfirm?.invoke()
                    }

                    cancelButton.setOnClickListener {
                        dialog.dismissSafely()
                        onCancel?.invoke()
                    }
                }
            }

            dialog.show()
        }
    }
}
