/*
 * Singleton holder whose single method, printLog, has an empty body, so calling it writes no log
 * and changes nothing.
 */
package com.norvovia.utils;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class PrintAppLog {
    public static final int $stable = 0;
    @org.jetbrains.annotations.NotNull()
    public static final com.norvovia.utils.PrintAppLog INSTANCE = new PrintAppLog();
    
    private PrintAppLog() {
        super();
    }

    public final void printLog() {}
}
