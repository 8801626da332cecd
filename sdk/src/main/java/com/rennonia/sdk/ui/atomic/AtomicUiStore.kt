package com.rennonia.sdk.ui.atomic

/**
 * Loads, saves and clears the atomic UI state.
 */
interface AtomicUiStore {
    fun load(): AtomicUiState
    fun save(state: AtomicUiState)
    /**
     * After clear, both stores shown load a default-constructed state.
     */
    fun clear()
}
