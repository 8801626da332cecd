package com.rennonia.sdk.ui.atomic

/** Result JSON + next [AtomicUiState] after reducing a [SelectTagTypeEvent]. */
data class SelectTagTypeReduceResult(
    val state: AtomicUiState,
    val resultJson: String,
)
