/*
 * Lists the two placeholder modes, NEED_BIND and EMPTY; getEntries returns the entries list built
 * once from values() in declaration order.
 */
package com.norvovia.components;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TopicCollectionPlaceholderMode {
    NEED_BIND,
    EMPTY;

    private static final EnumEntries<TopicCollectionPlaceholderMode> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<TopicCollectionPlaceholderMode> getEntries() {
        return $ENTRIES;
    }
}
