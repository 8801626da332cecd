package com.rennonia.sdk.ui.atomic

/**
 * Pure reduction for SELECT_TAG_TYPE confirm / cancel.
 */
fun reduceSelectTagType(
    state: AtomicUiState,
    event: SelectTagTypeEvent,
): SelectTagTypeReduceResult = when (event) {
    is SelectTagTypeEvent.Cancelled ->
        SelectTagTypeReduceResult(state, atomicUiCancelledJson("SELECT_TAG_TYPE"))

    is SelectTagTypeEvent.Confirmed -> {
        // Remember checked → keep the chosen tag type; otherwise clear it.
        val next = if (event.rememberChoice) {
            state.copy(rememberTagChoice = true, rememberedTagType = event.tagType)
        } else {
            // Unchecking remember drops any tag type remembered earlier, not just this choice.
            state.copy(rememberTagChoice = false, rememberedTagType = null)
        }
        // The result echoes the chosen type even when it is not remembered.
        SelectTagTypeReduceResult(
            next,
            atomicUiSelectTagTypeSuccessJson(event.tagType, event.rememberChoice),
        )
    }
}

/**
 * Loads state and reduces [event]; only [SelectTagTypeEvent.Confirmed] saves, cancel does not touch storage.
 */
fun applySelectTagType(
    store: AtomicUiStore,
    event: SelectTagTypeEvent,
): String {
    val reduced = reduceSelectTagType(store.load(), event)
    // Cancel returns the loaded state unchanged, so not saving keeps any remembered choice intact.
    if (event is SelectTagTypeEvent.Confirmed) {
        store.save(reduced.state)
    }
    return reduced.resultJson
}
