/*
 * Singleton no-argument action whose invocation runs an empty perform and has no effect.
 */
package com.vellevik.lib_base.base

internal object ShowDialogNoOpAction : () -> Unit {
    private fun perform() {
        // No-op
    }

    override fun invoke() = perform()
}
