package com.vellevik.lib_base.base.mvi

/**
 * Marks the one-off events a BaseMviViewModel emits through its eventFlow.
 */
interface UiEffect
