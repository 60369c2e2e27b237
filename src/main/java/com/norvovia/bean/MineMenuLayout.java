/*
 * Offers two menu layouts, GRID and LIST; getEntries returns one list of the values, built at
 * class initialisation in declaration order.
 */
package com.norvovia.bean;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MineMenuLayout {
    GRID,
    LIST;

    private static final EnumEntries<MineMenuLayout> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<MineMenuLayout> getEntries() {
        return $ENTRIES;
    }
}
