/*
 * Singleton callback that accepts a dialog and its DialogMsgBinding and ignores both, so invoking
 * it changes nothing.
 */
package com.vellevik.lib_base.base

import com.vellevik.lib_base.databinding.DialogMsgBinding

internal object DialogBindingBinder : (MsgDialog, DialogMsgBinding) -> Unit {
    private fun bind(d: MsgDialog, v: DialogMsgBinding) {
        // No-op
    }

    override fun invoke(d: MsgDialog, v: DialogMsgBinding) = bind(d, v)
}
