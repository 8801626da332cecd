/*
 * Describes a journey's baggage tag for a list of passengers; lpn and slotNumber default to null.
 */
package com.rennonia.sdk.models

data class CreateBaggageTagRequest(
    val journeyId: Int,
    val passengerList: List<Passenger>,
    val lpn: String? = null,
    val slotNumber: Int? = null
)
