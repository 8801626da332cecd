package com.rennonia.sdk.model

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * EBT terminal's hints about the matched, locked record.
 *
 * All fields are optional and default to null.
 */
@Serializable
data class EbtLockHints(
    @SerialName("maskedRecordLocator")
    val maskedRecordLocator: String? = null,
    @SerialName("maskedSurname")
    val maskedSurname: String? = null,
    @SerialName("departureAirport")
    val departureAirport: String? = null,
    @SerialName("departureAt")
    val departureAt: Instant? = null,
    @SerialName("destinationAirport")
    val destinationAirport: String? = null,
)
