/*
 * Models one flight within a journey for JSON exchange through kotlinx.serialization, with each
 * key named to match its property. Every field is nullable and defaults to null, so a payload that
 * omits a key still decodes, leaving that property null.
 */
package com.rennonia.sdk.model

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The boardingTime and scheduledDepartureTime fields go through InstantIso8601Serializer, so they
 * are read and written as ISO-8601 timestamp strings rather than epoch numbers.
 */
@Serializable
data class JourneyFlightDTO(
    @SerialName("flightId")
    val flightId: String? = null,
    @SerialName("sequence")
    val sequence: Int? = null,
    @SerialName("boardingTime")
    @Serializable(with = InstantIso8601Serializer::class)
    val boardingTime: Instant? = null,
    @SerialName("scheduledDepartureTime")
    @Serializable(with = InstantIso8601Serializer::class)
    val scheduledDepartureTime: Instant? = null,
    @SerialName("departureAirport")
    val departureAirport: String? = null,
    @SerialName("destinationAirport")
    val destinationAirport: String? = null,
    @SerialName("classOfTravel")
    val classOfTravel: String? = null,
    @SerialName("status")
    val status: String? = null,
    @SerialName("gate")
    val gate: String? = null
)
