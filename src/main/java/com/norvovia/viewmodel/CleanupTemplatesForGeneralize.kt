/*
 * Delegates to cleanupTemplates unchanged; anything it throws reaches the caller.
 */
package com.norvovia.viewmodel

internal suspend fun NativeHomeViewModel.cleanupTemplatesForGeneralize() {
    cleanupTemplates()
}
