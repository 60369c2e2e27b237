/*
 * Singleton holder offering only a shared INSTANCE behind a private constructor; it declares no
 * methods and no mutable state.
 */
package com.norvovia.utils;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class ComponentHelper {
    public static final int $stable = 0;
    @org.jetbrains.annotations.NotNull()
    public static final com.norvovia.utils.ComponentHelper INSTANCE = new ComponentHelper();
    
    private ComponentHelper() {
        super();
    }
}
