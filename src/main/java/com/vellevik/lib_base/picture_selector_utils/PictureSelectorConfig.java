/*
 * Holds one compile-time flag, ENABLED, set to false; as a static final constant, its value is
 * inlined into Java callers when they compile.
 */
package com.vellevik.lib_base.picture_selector_utils;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 1)
public final class PictureSelectorConfig {
    public static final boolean ENABLED = false;

    @NotNull
    public static final PictureSelectorConfig INSTANCE = new PictureSelectorConfig();
    public static final int $stable = 0;
}
