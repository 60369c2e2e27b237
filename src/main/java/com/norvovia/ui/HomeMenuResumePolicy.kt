package com.norvovia.ui

internal object HomeMenuResumePolicy {
    data class Recovery<T>(
        val menus: List<T>,
        val selected: T,
    )

    fun <T> createRecovery(
        menus: List<T>,
        current: T,
        backgroundDurationMs: Long,
        isResumed: Boolean,
        isHomeVisible: Boolean,
        recreate: (T) -> T,
    ): Recovery<T>? {
        // Recreate only after at least 30 seconds in the background, and not when both flags are set.
        if (backgroundDurationMs < 30_000L || (isResumed && isHomeVisible)) {
            return null
        }
        /**
         * Matches by identity, not equals; a current item not in the list gives no recovery.
         */
        val index = menus.indexOfFirst { it === current }
        if (index < 0) return null
        val updatedSelection = recreate(current)
        /**
         * Changes a copy, so the caller's list stays unchanged.
         */
        val updatedMenus = menus.toMutableList().also { it[index] = updatedSelection }
        return Recovery(updatedMenus, updatedSelection)
    }
}
