/*
 * Names two native pages, HOME and MINE. getEntries returns them as Kotlin's immutable, ordered
 * EnumEntries list, built once from values().
 */
package com.norvovia.utils;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NativeVisitPage {
    HOME,
    MINE;

    private static final EnumEntries<NativeVisitPage> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<NativeVisitPage> getEntries() {
        return $ENTRIES;
    }
}
