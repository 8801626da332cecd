package com.rennonia.sdk.ui.atomic

/** Result JSON + next [AtomicUiState] after reducing a [PrepareTagEvent]. */
data class PrepareTagReduceResult(
    val state: AtomicUiState,
    val resultJson: String,
)
