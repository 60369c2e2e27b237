/*
 * File-private singleton (MsgDialog) -> Unit function whose invoke leaves the dialog untouched.
 */
package com.vellevik.lib_base.base

/**
 * 默认什么都不处理的简单回调函数
 */
private object NoOpDialogConsumer22 : (MsgDialog) -> Unit {
    override fun invoke(it: MsgDialog) {
        // 空白函数，不需要处理
    }
}
