package com.rennonia.sdk.models

/** Baggage record, also held by [BaggageSlot]. */
data class BaggageRecord(
    val baggageId: Int,
    val baggageTagNumber: String?,
    val airline: String?,
    val destinationAirport: String?,
    val licensePlate: String? = null,
    /** Human-readable bag tag, when present. */
    val bagTagHumanReadable: String? = null
)
