/*
 * Nullable itinerary details passed to a collector as hints for custody proof.
 */
package com.rennonia.sdk.models

data class CustodyHints(
    val maskedRecordLocator: String?,
    val maskedSurname: String?,
    val departureAirport: String?,
    val departureAtIso: String?,
    val destinationAirport: String?
)
