package com.vellevik.lib_base.base.mvi

/**
 * Marks the state type a BaseMviViewModel holds in its stateFlow.
 */
interface UiState
