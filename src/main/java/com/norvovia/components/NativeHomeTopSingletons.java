/*
 * Holds a single composable lambda, built once when the class loads, which renders the top bar
 * title by calling TopBarContent. TopBarContent skips its group when the composer allows it.
 * Otherwise it emits a SectionTitle with fixed text and four flag values, bracketed by trace start
 * and end events only while tracing is on.
 */
package com.norvovia.components;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class NativeHomeTopSingletons {
    @NotNull
    public static final NativeHomeTopSingletons INSTANCE = new NativeHomeTopSingletons();

    /**
     * Because the lambda is static and created once, every caller gets the same instance; its key
     * matches the trace key used in TopBarContent.
     */
    @NotNull
    public static Function2<Composer, Integer, Unit> topBarLambda = 
        (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(-630450624, false, (Function2<Composer, Integer, Unit>) (composer, i) -> {
            TopBarContent(composer, i);
            return Unit.INSTANCE;
        });

    @NotNull
    public final Function2<Composer, Integer, Unit> getTopBarLambda() {
        return topBarLambda;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(endOffset = 8199, key = -630450624, startOffset = 8022)
    public static final Unit TopBarContent(Composer composer, int i) {
        // The first argument is true unless the low two bits of i equal 2. When shouldExecute
        // returns false, the whole group is skipped instead of the title being emitted again.
        if (!composer.shouldExecute((i & 3) != 2, i & 1)) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-630450624, i, -1, "com.norvovia.components.ComposableSingletons$NativeHomeTopComponentKt.lambda$-630450624.<anonymous> (NativeHomeTopComponent.kt:211)");
            }
            SectionTitleKt.SectionTitle("官方直播间-分享精选", false, false, true, true, false, 0L, 0L, 0L, 0L, 0L, null, null, null, null, null, composer, 28038, 0, 65506);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
