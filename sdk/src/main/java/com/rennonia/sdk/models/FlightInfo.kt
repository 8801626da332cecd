package com.rennonia.sdk.models

/** A single flight leg in a [Journey]. */
public data class FlightInfo(
    val flightNumber: String,
    val departureAirport: String,
    val destinationAirport: String,
    val departureAt: String?,
)
