package com.rennonia.sdk.ui.atomic

/** User intent on the PREPARE_TAG host surface. */
sealed class PrepareTagEvent {
    /** Proceed with the requested [AtomicTagType]. */
    data object Continue : PrepareTagEvent()

    /** Skip for this tag type; it is added to [AtomicUiState.skipPrepareTagTypes]. */
    data object Skip : PrepareTagEvent()

    /** User cancelled. */
    data object Cancelled : PrepareTagEvent()
}
