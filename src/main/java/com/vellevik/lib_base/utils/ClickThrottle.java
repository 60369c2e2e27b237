/*
 * Rejects repeated actions that arrive within an interval of the last accepted one, using a single
 * timestamp shared by every caller.
 */
package com.vellevik.lib_base.utils;

import android.os.SystemClock;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.JvmStatic;

@StabilityInferred(parameters = 0)
public final class ClickThrottle {

    @NotNull
    public static final ClickThrottle INSTANCE = new ClickThrottle();
    public static final int $stable = 8;
    /**
     * Shared across all callers and intervals, so an accepted call in one place can throttle a
     * different action elsewhere.
     */
    public static long lastCheckTime = 0;

    @JvmStatic
    public static final boolean isThrottled(int throttleInterval) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Example with interval 200: after a call is accepted at 1000 ms, a call at 1150 is
        // throttled and leaves the timestamp unchanged, while a call at 1200 is accepted and
        // becomes the new reference.
        if (elapsedRealtime - lastCheckTime < throttleInterval) {
            return true;
        }
        lastCheckTime = elapsedRealtime;
        return false;
    }

    // Default-argument bridge: bit 0 of mask selects the 200 ms default
    public static boolean isThrottled(int i, int mask, Object marker) {
        if ((mask & 1) != 0) {
            i = 200;
        }
        return isThrottled(i);
    }
}
