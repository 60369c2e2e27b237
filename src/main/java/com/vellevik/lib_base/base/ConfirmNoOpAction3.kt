/*
 * Stateless singleton action; each invoke runs an empty perform and has no effect.
 */
package com.vellevik.lib_base.base

internal object ConfirmNoOpAction3 : () -> Unit {
    private fun perform() {
        // No-op
    }

    override fun invoke() = perform()
}
