/*
 * Holds atomic UI state in a field only; clear resets to defaults, not to the constructor's
 * initial state.
 */
package com.rennonia.sdk.ui.atomic

class InMemoryAtomicUiStore(
    initial: AtomicUiState = AtomicUiState(),
) : AtomicUiStore {
    private var state = initial

    override fun load(): AtomicUiState = state

    override fun save(state: AtomicUiState) {
        this.state = state
    }

    override fun clear() {
        state = AtomicUiState()
    }
}
