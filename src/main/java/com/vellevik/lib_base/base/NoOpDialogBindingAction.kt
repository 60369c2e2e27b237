/*
 * Single shared callback over a dialog and its binding that does nothing when invoked.
 */
package com.vellevik.lib_base.base

import com.vellevik.lib_base.databinding.DialogMsgBinding

private object NoOpDialogBindingAction
    : Function2<MsgDialog, DialogMsgBinding, Unit> {
    override fun invoke(p1: MsgDialog, p2: DialogMsgBinding) {}
}
