/*
 * Turns a PREPARE_TAG event into result JSON plus next state: reducePrepareTag computes both
 * without side effects, and applyPrepareTag wraps it with a store load before and a save
 * afterwards only for Skip.
 */
package com.rennonia.sdk.ui.atomic

/**
 * Pure reduction for PREPARE_TAG continue / skip / cancel.
 */
fun reducePrepareTag(
    state: AtomicUiState,
    tagType: AtomicTagType,
    event: PrepareTagEvent,
): PrepareTagReduceResult = when (event) {
    PrepareTagEvent.Cancelled ->
        PrepareTagReduceResult(state, atomicUiCancelledJson("PREPARE_TAG"))

    PrepareTagEvent.Continue ->
        // State unchanged.
        PrepareTagReduceResult(
            state,
            atomicUiPrepareTagSuccessJson(PrepareTagAction.CONTINUE, tagType),
        )

    PrepareTagEvent.Skip -> {
        // Skip is the only branch that changes state, adding tagType to skipPrepareTagTypes.
        val next = state.copy(skipPrepareTagTypes = state.skipPrepareTagTypes + tagType)
        PrepareTagReduceResult(
            next,
            atomicUiPrepareTagSuccessJson(PrepareTagAction.SKIP, tagType),
        )
    }
}

/**
 * Loads state and reduces [event].
 * On Skip, saves the reduced state ([AtomicUiState.skipPrepareTagTypes]).
 */
fun applyPrepareTag(
    store: AtomicUiStore,
    tagType: AtomicTagType,
    event: PrepareTagEvent,
): String {
    val reduced = reducePrepareTag(store.load(), tagType, event)
    // Continue and Cancelled return the loaded state unchanged, so nothing is written back for
    // them.
    if (event is PrepareTagEvent.Skip) {
        store.save(reduced.state)
    }
    return reduced.resultJson
}
