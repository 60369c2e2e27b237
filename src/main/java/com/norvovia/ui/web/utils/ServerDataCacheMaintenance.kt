/*
 * Tracks asynchronous cache clears by generation, so callers can tell when the newest requested
 * clear has succeeded and no clear is still running. Each clearAsync call raises the generation
 * and the pending count under a plain lock. It runs the clear function inside a mutex, so clears
 * from this instance never overlap, and it settles its count exactly once. Readers take one
 * snapshot of the volatile State.
 */
package com.norvovia.ui.web.utils

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ServerDataCacheMaintenance(
    private val scope: CoroutineScope,
    private val onFailure: (Exception) -> Unit
) {
    private data class State(
        val generation: Long = 0,
        val pending: Int = 0,
        val clearedGeneration: Long = 0
    ) {
        /**
         * Idle only when nothing is pending and the newest generation itself succeeded. For
         * example, if request 2 fails and request 1 succeeds, clearedGeneration is 1 against
         * generation 2, so the state is not idle.
         */
        val isIdle: Boolean
            get() = pending == 0 && generation == clearedGeneration
    }

    private val lock = Any()
    private val mutex = Mutex()
    @Volatile private var state = State()

    fun clearAsync(clear: () -> Boolean): Deferred<Boolean> {
        val generation = synchronized(lock) {
            state = state.copy(
                generation = state.generation + 1,
                pending = state.pending + 1
            )
            state.generation
        }
        val completed = AtomicBoolean(false)
        // Settles this request's pending count only once, whichever path finishes first
        fun complete(success: Boolean) {
            if (!completed.compareAndSet(false, true)) return
            synchronized(lock) {
                state = state.copy(
                    pending = state.pending - 1,
                    clearedGeneration = if (success) {
                        // maxOf stops a late success from an older request from lowering the mark
                        // set by a newer one.
                        maxOf(state.clearedGeneration, generation)
                    } else {
                        state.clearedGeneration
                    }
                )
            }
        }
        return try {
            scope.async {
                var success = false
                try {
                    mutex.withLock {
                        success = clear()
                    }
                    success
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    runCatching { onFailure(error) }
                    false
                } finally {
                    complete(success)
                }
            }.also { deferred ->
                deferred.invokeOnCompletion {
                    // Covers a coroutine cancelled before its body runs, when the finally block
                    // never executes; otherwise the call does nothing.
                    complete(false)
                }
            }
        } catch (error: CancellationException) {
            complete(false)
            throw error
        } catch (error: Exception) {
            // If starting the coroutine throws, the request is settled as failed and an already
            // finished false result is returned.
            complete(false)
            runCatching { onFailure(error) }
            CompletableDeferred(false)
        }
    }

    fun getIdleGeneration(): Long? {
        // Reading the field once keeps isIdle and generation from the same State.
        val snapshot = state
        return if (snapshot.isIdle) snapshot.generation else null
    }

    fun isGenerationCleared(generation: Long): Boolean {
        val snapshot = state
        return snapshot.isIdle && snapshot.generation == generation
    }
}
