/*
 * Singleton action that does nothing; invoke simply forwards to the empty perform.
 */
package com.vellevik.lib_base.base

internal object ConfirmNoOpAction : () -> Unit {
    private fun perform() {
        // No-op
    }

    override fun invoke() = perform()
}
