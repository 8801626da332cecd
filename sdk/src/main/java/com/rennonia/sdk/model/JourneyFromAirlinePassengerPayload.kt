/*
 * Describes one passenger's airline booking for serialization: PNR, surname, flights and optional
 * baggage.
 */
package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when any required field is absent; missing baggage becomes null.
 */
@Serializable
data class JourneyFromAirlinePassengerPayload(
    @SerialName("passenger") @Required val passenger: PassengerDTO,
    @SerialName("pnr") @Required val pnr: String,
    @SerialName("surname") @Required val surname: String,
    @SerialName("flights") @Required val flights: List<JourneyFlightDTO>,
    @SerialName("baggage") val baggage: List<AirlineBaggageCreateRequest>? = null
)
