/*
 * Serializable payload of a baggage tag number, airline and destination airport, each under a JSON
 * key equal to its property name.
 */
package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AirlineBaggageCreateRequest(
    @SerialName("baggageTagNumber")
    @Required
    val baggageTagNumber: String,
    @SerialName("airline")
    @Required
    val airline: String,
    @SerialName("destinationAirport")
    @Required
    val destinationAirport: String,
)
