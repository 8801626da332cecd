package com.rennonia.sdk.mappers

import com.rennonia.sdk.models.BaggageRecord
import com.rennonia.sdk.models.Journey
import com.rennonia.sdk.models.ticket.Baggage
import com.rennonia.sdk.models.ticket.EbtTicket
import com.rennonia.sdk.models.ticket.Passenger

/**
 * Maps a journey and one of its bags to an [EbtTicket] for display. Blank tag values fall back to
 * the bag's tag number; the first passenger and the first flight are used.
 */
fun Journey.toEbtDisplayTicket(baggage: BaggageRecord): EbtTicket {
    val fp = passengers.firstOrNull()
    val f = flights.firstOrNull()
    // A null or blank human-readable tag and license plate each fall back to the same tag number,
    // so both fields can show one value.
    val hr = baggage.bagTagHumanReadable?.takeIf { it.isNotBlank() }
        ?: baggage.baggageTagNumber
    val lpn = baggage.licensePlate?.takeIf { it.isNotBlank() }
        ?: baggage.baggageTagNumber
    // The bag's destination is used only when there is no flight or the flight's destination is
    // null; blank airports and flight numbers become null.
    return EbtTicket(
        recordLocator = recordLocator,
        classOfTravel = "",
        destinationFlightNumber = f?.flightNumber?.takeIf { it.isNotBlank() },
        scheduledArrival = f?.departureAt,
        destinationTz = null,
        destinationAirport = (f?.destinationAirport ?: baggage.destinationAirport)?.takeIf { it.isNotBlank() },
        destinationCity = null,
        departureAirport = f?.departureAirport?.takeIf { it.isNotBlank() },
        passenger = Passenger(
            surname = fp?.surname,
            givenName = fp?.givenName,
            title = fp?.title,
        ),
        baggage = Baggage(
            baggageId = baggage.baggageId,
            priority = false,
            greenstrip = false,
            licenseplate = lpn,
            bagtagHumanReadable = hr,
        ),
        baggageId = baggage.baggageId,
    )
}
