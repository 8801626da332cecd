/*
 * Holds one ticket's booking, route and passenger data as an immutable value, with the
 * destination, up to two transfer legs and the departure kept as unparsed strings.
 */
package com.rennonia.sdk.models.ticket

/**
 * Only baggage has no default, so every construction must supply one; the other fields default to
 * null.
 */
data class EbtTicket(
    val recordLocator: String? = null, 
    val classOfTravel: String? = null,       
    val destinationFlightNumber: String? = null,
    val scheduledArrival: String? = null,    
    val destinationTz: String? = null,
    val destinationAirport: String? = null,
    val destinationCity: String? = null, 
    val firstTransferFlightNumber: String? = null,
    val firstTransferDate: String? = null,
    val firstTransferTz: String? = null,
    val firstTransferAirport: String? = null,
    val secondTransferFlightNumber: String? = null,
    val secondTransferDate: String? = null,
    val secondTransferTz: String? = null,
    val secondTransferAirport: String? = null,
    val departureAirport: String? = null, 
    val passenger: Passenger? = null,
    val baggage: Baggage,
    val baggageId: Int? = null
)
