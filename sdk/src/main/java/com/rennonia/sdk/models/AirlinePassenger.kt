/*
 * Groups a Passenger with pnr, surname, flights and an optional AirlineBaggageInput list.
 */
package com.rennonia.sdk.models

data class AirlinePassenger(
    val passenger: Passenger,
    val pnr: String,
    val surname: String,
    val flights: List<FlightInfo>,
    val baggage: List<AirlineBaggageInput>? = null
)
