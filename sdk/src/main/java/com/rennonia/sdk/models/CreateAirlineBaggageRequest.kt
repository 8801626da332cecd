/*
 * Holds the journey, tag number, airline and destination for registering airline baggage.
 */
package com.rennonia.sdk.models

data class CreateAirlineBaggageRequest(
    val journeyId: Int,
    val baggageTagNumber: String,
    val airline: String,
    val destinationAirport: String
)
