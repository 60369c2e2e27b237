/*
 * Singleton action that does nothing; invoke forwards to an empty perform.
 */
package com.vellevik.lib_base.base

internal object NoOpAction : () -> Unit {
    private fun perform() {
        // No-op
    }

    override fun invoke() = perform()
}
