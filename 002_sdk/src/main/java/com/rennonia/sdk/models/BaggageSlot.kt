package com.rennonia.sdk.models

import androidx.compose.runtime.internal.StabilityInferred

/**
 * One baggage slot, identified by [apiSlotIndex].
 * [baggage] is null for empty slots.
 */
@StabilityInferred(parameters = 1)
data class BaggageSlot(
    val apiSlotIndex: Int,
    val baggage: BaggageRecord?
)
