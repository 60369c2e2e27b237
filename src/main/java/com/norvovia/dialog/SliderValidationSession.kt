/*
 * Tracks one slider validation attempt at a time with a generation counter. begin hands out a
 * token, and every later call takes that token and does nothing, or returns false, unless the
 * token still matches and the session is active. reset, verify, markFailed and submit all end the
 * session, but only begin and reset bump the generation.
 */
package com.norvovia.dialog

class SliderValidationSession {
    var generation: Long = 0L
        private set

    var active: Boolean = false
        private set

    var firstTime: Long? = null
        private set

    var secondTime: Long? = null
        private set

    fun begin(firstTime: Long): Long {
        generation += 1L
        active = true
        this.firstTime = firstTime
        secondTime = null
        return generation
    }

    fun reset() {
        active = false
        generation += 1L
    }

    fun isCurrent(token: Long): Boolean = active && token == generation

    fun clearSecondTime(token: Long) {
        if (isCurrent(token)) {
            secondTime = null
        }
    }

    /**
     * Only the first second time in a session is kept; later calls return false until the value is
     * cleared.
     */
    fun recordSecondTime(token: Long, time: Long): Boolean {
        if (!isCurrent(token) || secondTime != null) {
            return false
        }
        secondTime = time
        return true
    }

    fun verify(token: Long): Boolean {
        if (!isCurrent(token)) {
            return false
        }
        active = false
        return true
    }

    /**
     * Ends the session as failed. Returns false for a stale token, so a late callback of an
     * earlier session changes nothing.
     */
    fun markFailed(token: Long): Boolean {
        if (!isCurrent(token)) {
            return false
        }
        active = false
        return true
    }

    fun submit(token: Long): Boolean = verify(token)

    fun isTimedOut(token: Long, time: Long): Boolean {
        if (!isCurrent(token)) {
            return false
        }
        // For example, firstTime 1000 and time 21000 differ by 20000, so the session times out;
        // null times are ignored.
        return listOfNotNull(firstTime, secondTime).any { time - it >= 20_000L }
    }

    fun update(token: Long, status: String, time: Long) {
        if (!isCurrent(token)) {
            return
        }
        // "ready" clears the first time, and any other status sets it only if it is unset.
        if (status == "ready") {
            firstTime = null
        } else if (firstTime == null) {
            firstTime = time
        }
    }
}
