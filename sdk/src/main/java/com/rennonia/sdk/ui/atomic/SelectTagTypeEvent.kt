package com.rennonia.sdk.ui.atomic

/** User intent on the SELECT_TAG_TYPE host surface. */
sealed class SelectTagTypeEvent {
    /** User confirmed a tag type; [rememberChoice] tells whether to remember it. */
    data class Confirmed(
        val tagType: AtomicTagType,
        val rememberChoice: Boolean,
    ) : SelectTagTypeEvent()

    /** User cancelled. */
    data object Cancelled : SelectTagTypeEvent()
}
