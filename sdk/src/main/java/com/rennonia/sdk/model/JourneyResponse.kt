/*
 * Holds one journey record decoded with kotlinx.serialization: booking identifiers, passenger,
 * flights, baggage slots and allowance, check-in and bag-tag flags, up to two transfer legs and
 * validations. Every property is nullable with a null default, so a payload that omits any key
 * still decodes, and callers must handle null for each field.
 */
package com.rennonia.sdk.model

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName matches its property name, so renaming a property leaves the JSON key unchanged
 * unless the annotation changes too. The three Instant fields use the serializer kotlinx-datetime
 * provides for Instant, which expects ISO-8601 strings. Transfers are flat flight-number and
 * airport pairs, not a list.
 */
@Serializable
data class JourneyResponse(
    @SerialName("recordLocator")
    val recordLocator: String? = null,
    @SerialName("journeyId")
    val journeyId: Int? = null,
    @SerialName("passenger")
    val passenger: PassengerDTO? = null,
    @SerialName("baggageSlots")
    val baggageSlots: List<BaggageSlotDTO>? = null,
    @SerialName("flights")
    val flights: List<JourneyFlightDTO>? = null,
    @SerialName("totalAllowance")
    val totalAllowance: Int? = null,
    @SerialName("ticketOpenForBagtag")
    val ticketOpenForBagtag: Boolean? = null,
    @SerialName("ticketOpenForCheckin")
    val ticketOpenForCheckin: Boolean? = null,
    @SerialName("version")
    val version: Int? = null,
    @SerialName("carrier")
    val carrier: String? = null,
    @SerialName("destinationAirport")
    val destinationAirport: String? = null,
    @SerialName("firstTransferFlightNumber")
    val firstTransferFlightNumber: String? = null,
    @SerialName("firstTransferAirport")
    val firstTransferAirport: String? = null,
    @SerialName("secondTransferFlightNumber")
    val secondTransferFlightNumber: String? = null,
    @SerialName("secondTransferAirport")
    val secondTransferAirport: String? = null,
    @SerialName("departureAirport")
    val departureAirport: String? = null,
    @SerialName("boardingTime")
    val boardingTime: Instant? = null,
    @SerialName("scheduledArrival")
    val scheduledArrival: Instant? = null,
    @SerialName("scheduledDeparture")
    val scheduledDeparture: Instant? = null,
    @SerialName("passengerName")
    val passengerName: String? = null,
    @SerialName("baggageAllowanceUnit")
    val baggageAllowanceUnit: String? = null,
    @SerialName("passiveTagsEnabled")
    val passiveTagsEnabled: Boolean? = null,
    @SerialName("baggageCancellationAllowed")
    val baggageCancellationAllowed: Boolean? = null,
    @SerialName("validations")
    val validations: List<JourneyValidation>? = null
)
