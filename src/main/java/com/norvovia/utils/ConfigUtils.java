package com.norvovia.utils;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.LazyKt;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

@StabilityInferred(parameters = 0)
public final class ConfigUtils {
    /**
     * Both flows are created lazily on first access and shared process-wide. The guidance flow
     * starts as null, the QR code flag as false.
     */
    @org.jetbrains.annotations.NotNull()
    private static final kotlin.Lazy<MutableStateFlow<Integer>> mWxLoginGuidanceDelegate = LazyKt.lazy(() -> StateFlowKt.<Integer>MutableStateFlow(null));
    @org.jetbrains.annotations.NotNull()
    private static final kotlin.Lazy<MutableStateFlow<Boolean>> mOpenCVQRCodeDelegate = LazyKt.lazy(() -> StateFlowKt.MutableStateFlow(Boolean.FALSE));
    public static final int $stable = 8;
    @org.jetbrains.annotations.NotNull()
    public static final com.norvovia.utils.ConfigUtils INSTANCE = new ConfigUtils();
    
    private ConfigUtils() {
        super();
    }
    
    /**
     * Returns the same mutable flow every call, so any caller can set values that all collectors
     * observe.
     */
    @org.jetbrains.annotations.NotNull()
    public final kotlinx.coroutines.flow.MutableStateFlow<java.lang.Integer> getMWxLoginGuidance() {
        return mWxLoginGuidanceDelegate.getValue();
    }
    
    @org.jetbrains.annotations.NotNull()
    public final kotlinx.coroutines.flow.MutableStateFlow<java.lang.Boolean> getMOpenCVQRCode() {
        return mOpenCVQRCodeDelegate.getValue();
    }
}
