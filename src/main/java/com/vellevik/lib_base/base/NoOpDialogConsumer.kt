/*
 * Singleton consumer that receives a dialog and ignores it on every call.
 */
package com.vellevik.lib_base.base

internal object NoOpDialogConsumer : (MsgDialog) -> Unit {
    private fun accept(it: MsgDialog) {
        // No-op
    }

    override fun invoke(it: MsgDialog) = accept(it)
}
