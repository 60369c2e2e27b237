/*
 * Defines three collection states, BindAgent, Empty and Content, with getEntries returning a list
 * built once in declaration order.
 */
package com.norvovia.components;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TopicCollectionState {
    BindAgent,
    Empty,
    Content;

    private static final EnumEntries<TopicCollectionState> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<TopicCollectionState> getEntries() {
        return $ENTRIES;
    }
}
