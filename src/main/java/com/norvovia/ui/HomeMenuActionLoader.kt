/*
 * Runs at most one suspending request at a time on the given scope and passes its outcome to
 * callbacks only while the caller still treats it as current. load refuses to start when the scope
 * is inactive, an earlier job is still running, or the request is already stale. Otherwise it
 * launches a lazy job, stores it, then starts it. cancel clears the stored job before cancelling
 * it, so a later load can start at once.
 */
package com.norvovia.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class HomeMenuActionLoader(private val scope: CoroutineScope) {
    private var requestJob: Job? = null

    fun <T> load(
        isCurrent: () -> Boolean,
        request: suspend () -> T,
        onResult: (T) -> Unit,
        onFailure: (Exception) -> Unit,
        timeoutMillis: Long = 15_000,
    ): Boolean {
        // Returns false without calling either callback, so the caller can tell that nothing was
        // started.
        if (!scope.isActive || requestJob?.isActive == true || !isCurrent()) {
            return false
        }

        // Started lazily and stored before start(), so the field already holds this job even if
        // the body runs at once.
        val requestJob = scope.launch(start = CoroutineStart.LAZY) {
            // Callbacks only run while this coroutine is still active and the request is still current.
            fun current(): Boolean = isActive && isCurrent()

            // The timeout catch has to stay above the CancellationException catch, because a
            // timeout is a cancellation subtype and would otherwise be dropped silently.
            try {
                val result = kotlinx.coroutines.withTimeout(timeoutMillis) { request() }
                if (current()) {
                    onResult(result)
                }
            } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
                if (current()) {
                    onFailure(e)
                }
            } catch (_: CancellationException) {
                // Cancellation is not reported as a failure.
            } catch (e: Exception) {
                if (current()) {
                    onFailure(e)
                }
            }
        }
        this.requestJob = requestJob
        requestJob.start()
        return true
    }

    fun cancel() {
        val activeJob = requestJob
        // Cleared first, so a load made after this call is not blocked by the job being cancelled.
        requestJob = null
        activeJob?.cancel()
    }
}
