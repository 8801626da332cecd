/*
 * Plain record of one bag's tag number, airline and destination airport.
 */
package com.rennonia.sdk.models

data class AirlineBaggageInput(
    val baggageTagNumber: String,
    val airline: String,
    val destinationAirport: String
)
