package com.rennonia.sdk.models

/**
 * One baggage slot, identified by [apiSlotIndex].
 * [baggage] is null for empty slots.
 */
data class BaggageSlot(
    val apiSlotIndex: Int,
    val baggage: BaggageRecord?
)
