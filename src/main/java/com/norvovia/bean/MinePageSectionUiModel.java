/*
 * Requires every mine-page section model to expose a non-null string id, and marks the type
 * immutable for Compose.
 */
package com.norvovia.bean;

import androidx.compose.runtime.Immutable;

import org.jetbrains.annotations.NotNull;

/**
 * Section UI Model
 */
@Immutable
public interface MinePageSectionUiModel {
    @NotNull
    String getId();
}
