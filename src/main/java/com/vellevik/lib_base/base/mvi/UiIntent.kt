package com.vellevik.lib_base.base.mvi

/**
 * Marks the intents a BaseMviViewModel handles through dispatch.
 */
interface UiIntent
