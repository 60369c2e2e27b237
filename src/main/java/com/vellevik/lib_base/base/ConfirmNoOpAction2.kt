/*
 * Singleton no-argument action whose invoke calls an empty perform and returns Unit.
 */
package com.vellevik.lib_base.base

internal object ConfirmNoOpAction2 : () -> Unit {
    private fun perform() {
        // No-op
    }

    override fun invoke() = perform()
}
