/*
 * Converts between the SDK's facade models and the API's DTOs in both directions. Facade
 * passengers and airline-passenger payloads are mapped outward to DTOs, and a JourneyResponse is
 * mapped back into a Journey. toFacadeJourney builds the passengers, flights and baggage slots,
 * calling the private toBaggageRecord helper for each slot and passing the response's carrier and
 * destination airport into every record. The flat baggage list is taken from the slots, so both
 * views hold the same record objects.
 */
package com.rennonia.sdk.mappers

import com.rennonia.sdk.model.AirlineBaggageCreateRequest
import com.rennonia.sdk.model.BaggageDTO
import com.rennonia.sdk.model.JourneyFlightDTO
import com.rennonia.sdk.model.JourneyFromAirlinePassengerPayload
import com.rennonia.sdk.model.JourneyResponse
import com.rennonia.sdk.model.PassengerDTO
import com.rennonia.sdk.models.AirlinePassenger
import com.rennonia.sdk.models.BaggageRecord
import com.rennonia.sdk.models.BaggageSlot
import com.rennonia.sdk.models.FlightInfo
import com.rennonia.sdk.models.Journey
import com.rennonia.sdk.models.Passenger
import kotlinx.datetime.Instant

/** Maps the public facade [Passenger] to the API's [PassengerDTO]. */
fun Passenger.toPassengerDto(): PassengerDTO =
    PassengerDTO(
        passengerId = this.passengerId,
        givenName = this.givenName,
        surname = this.surname,
        title = this.title,
    )

/** Maps a facade [AirlinePassenger] onto the API's airline payload; flights keep their order as sequence 1, 2, .... */
fun AirlinePassenger.toAirlinePayloadDto(): JourneyFromAirlinePassengerPayload =
    JourneyFromAirlinePassengerPayload(
        passenger = passenger.toPassengerDto(),
        pnr = pnr,
        surname = surname,
        flights = flights.mapIndexed { i, f ->
            JourneyFlightDTO(
                flightId = f.flightNumber,
                sequence = i + 1,
                scheduledDepartureTime = f.departureAt?.let { Instant.parse(it) },
                departureAirport = f.departureAirport,
                destinationAirport = f.destinationAirport,
            )
        },
        baggage = baggage?.map { AirlineBaggageCreateRequest(it.baggageTagNumber, it.airline, it.destinationAirport) },
    )

/**
 * Maps one DTO baggage to a facade [BaggageRecord]. Returns null when [BaggageDTO.baggageId] is missing.
 */
private fun BaggageDTO.toBaggageRecord(
    carrier: String?,
    stationDestination: String?,
): BaggageRecord? {
    // When the baggage has no id, the result is null, so its slot stays in the list with no record
    // instead of being dropped.
    val id = baggageId ?: return null
    // The tag number uses the human-readable tag first and falls back to the license plate; it is
    // null only when both are null.
    val tag = bagtagHumanReadable ?: licenseplate
    return BaggageRecord(
        baggageId = id,
        baggageTagNumber = tag,
        airline = carrier,
        destinationAirport = stationDestination,
        licensePlate = licenseplate,
        bagTagHumanReadable = bagtagHumanReadable,
    )
}

/**
 * Converts a [JourneyResponse] into the facade [Journey] model.
 * Slots without an API index get their one-based position in the list.
 */
fun JourneyResponse.toFacadeJourney(): Journey {
    // A null journeyId throws IllegalStateException, so callers must handle failure on incomplete
    // responses.
    val id = journeyId ?: error("Journey response missing journeyId")
    // The response carries at most one passenger, so passengers holds zero or one entries.
    val paxList = passenger?.let {
        listOf(
            Passenger(
                passengerId = it.passengerId,
                surname = it.surname,
                givenName = it.givenName,
                title = it.title,
            ),
        )
    } ?: emptyList()

    // Missing flight fields become empty strings, and the departure instant is stored as its
    // string form, which toAirlinePayloadDto reads back with Instant.parse.
    val flightList = (flights ?: emptyList()).map { f ->
        FlightInfo(
            flightNumber = f.flightId ?: "",
            departureAirport = f.departureAirport ?: "",
            destinationAirport = f.destinationAirport ?: "",
            departureAt = f.scheduledDepartureTime?.toString(),
        )
    }

    // For example, three slots with indices null, 5 and null get apiSlotIndex 1, 5 and 3.
    val slotFacades: List<BaggageSlot> = (baggageSlots ?: emptyList()).mapIndexed { ord, slot ->
        val apiIndex = slot.index ?: (ord + 1)
        val record = slot.baggage?.toBaggageRecord(carrier, destinationAirport)
        BaggageSlot(
            apiSlotIndex = apiIndex,
            baggage = record,
        )
    }
    // Only slots that hold a record contribute, so baggage can be shorter than baggageSlots while
    // keeping the slot order.
    val baggageList = slotFacades.mapNotNull { it.baggage }

    return Journey(
        journeyId = id,
        recordLocator = recordLocator,
        passengers = paxList,
        flights = flightList,
        baggage = baggageList,
        baggageSlots = slotFacades,
        scheduledArrival = scheduledArrival?.toString(),
        totalAllowance = totalAllowance,
        baggageAllowanceUnit = baggageAllowanceUnit,
    )
}
