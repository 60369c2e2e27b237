/*
 * Base class for MVI view models that keeps UI state in a StateFlow seeded from initialState(),
 * handles intents and sends one-off effects through a separate SharedFlow. A call to dispatch
 * launches handleIntent in viewModelScope. The handler changes state through reduce and sends
 * effects through emitEvent. Observers collect stateFlow for the latest state and eventFlow for
 * effects.
 */
package com.vellevik.lib_base.base.mvi

import androidx.lifecycle.viewModelScope
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.utils.LogUtils
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

abstract class BaseMviViewModel<S : UiState, I : UiIntent, E : UiEffect> : BaseViewModel() {

    companion object {
        const val TAG = "MviViewModel"
    }

    private val _stateFlow: MutableStateFlow<S> = MutableStateFlow(initialState())
    val stateFlow: StateFlow<S> = _stateFlow.asStateFlow()

    abstract fun initialState(): S

    /**
     * Has no replay, so an effect emitted while nothing collects is dropped; emit suspends only
     * once 16 effects wait for a slow collector.
     */
    private val _eventChannel = MutableSharedFlow<E>(extraBufferCapacity = 16)
    val eventFlow: SharedFlow<E> = _eventChannel.asSharedFlow()

    fun dispatch(intent: I) {
        LogUtils.d(TAG, "dispatch: ${intent::class.simpleName}")
        // Each intent runs in its own coroutine, so handlers for successive intents can interleave
        // at suspension points.
        viewModelScope.launch {
            handleIntent(intent)
        }
    }

    abstract suspend fun handleIntent(intent: I)

    // Retries until the reduced state is applied atomically.
    fun reduce(reducer: S.() -> S) {
        _stateFlow.update { it.reducer() }
    }

    suspend fun emitEvent(event: E) {
        _eventChannel.emit(event)
    }

    fun getCurrentState(): S = _stateFlow.value
}
