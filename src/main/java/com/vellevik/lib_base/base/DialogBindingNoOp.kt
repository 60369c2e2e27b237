/*
 * Singleton binding callback that receives a dialog and its DialogMsgBinding, forwards both to an
 * empty bind, and leaves them unchanged.
 */
package com.vellevik.lib_base.base

import com.vellevik.lib_base.databinding.DialogMsgBinding

internal object DialogBindingNoOp : (MsgDialog, DialogMsgBinding) -> Unit {
    private fun bind(dialog: MsgDialog, binding: DialogMsgBinding) {
        // No-op
    }

    override fun invoke(dialog: MsgDialog, binding: DialogMsgBinding) =
        bind(dialog, binding)
}
