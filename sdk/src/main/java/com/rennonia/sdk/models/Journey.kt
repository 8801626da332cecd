package com.rennonia.sdk.models

/** A journey with its passengers, flights and associated baggage. */
public data class Journey(
    val journeyId: Int,
    val recordLocator: String? = null,
    val passengers: List<Passenger>,
    val flights: List<FlightInfo>,
    val baggage: List<BaggageRecord>,
    val baggageSlots: List<BaggageSlot> = emptyList(),
    val scheduledArrival: String? = null,
    val totalAllowance: Int? = null,
    val baggageAllowanceUnit: String? = null,
)
