/*
 * Holds two process-wide MutableStateFlow values shared by all callers: a nullable Integer
 * starting at null and a Boolean starting at false. The getters return these same static flows, so
 * a value set through either path reaches every collector.
 */
package com.norvovia.utils;

import androidx.compose.runtime.internal.StabilityInferred;


import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

@StabilityInferred(parameters = 0)
public final class ConfigUtils {
    /**
     * Starts at null, so collectors need a no-value case until an Integer is set.
     */
    @org.jetbrains.annotations.NotNull()
    public static final MutableStateFlow<Integer> mWxLoginGuidance = StateFlowKt.<Integer>MutableStateFlow(null);
    @org.jetbrains.annotations.NotNull()
    public static final MutableStateFlow<Boolean> mOpenCVQRCode = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    public static final int $stable = 8;
    @org.jetbrains.annotations.NotNull()
    public static final com.norvovia.utils.ConfigUtils INSTANCE = new ConfigUtils();
    
    private ConfigUtils() {
        super();
    }
    
    @org.jetbrains.annotations.NotNull()
    public final kotlinx.coroutines.flow.MutableStateFlow<java.lang.Integer> getMWxLoginGuidance() {
        return mWxLoginGuidance;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final kotlinx.coroutines.flow.MutableStateFlow<java.lang.Boolean> getMOpenCVQRCode() {
        return mOpenCVQRCode;
    }
}
