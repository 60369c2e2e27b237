package com.norvovia.components

import androidx.compose.runtime.compositionLocalOf

/**
 * Whether the native home page is the page shown now; its content reads it to pause work while the
 * page is hidden.
 */
val LocalHomeIsVisible = compositionLocalOf { true }
