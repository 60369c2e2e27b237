/*
 * Singleton consumer of a dialog that does nothing with what it receives.
 */
package com.vellevik.lib_base.base

internal object ShowDialogNoOpConsumer : (MsgDialog) -> Unit {
    private fun accept(it: MsgDialog) {
        // No-op
    }

    override fun invoke(it: MsgDialog) = accept(it)
}
