package com.rennonia.sdk.ui.atomic

/** Outcome of reducing backend status + cached UI state at launch (no direct storage access). */
sealed class ServiceInfoLaunchDecision {
    /** Show Service Info UI. */
    data class ShowUi(val state: AtomicUiState) : ServiceInfoLaunchDecision()

    /**
     * Skip UI and return success to the host.
     * @param retryPost When true, persist state first then retry POST record (local cache only).
     */
    data class SkipUi(
        val state: AtomicUiState,
        val resultJson: String,
        val retryPost: Boolean,
    ) : ServiceInfoLaunchDecision()
}
