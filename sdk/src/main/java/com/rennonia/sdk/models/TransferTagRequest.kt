/*
 * Groups the device, baggage and journey identifiers a tag transfer needs.
 */
package com.rennonia.sdk.models

import com.rennonia.sdk.models.ticket.EbtTicket

/**
 * Only the four identifiers are required; consent defaults to false.
 */
data class TransferTagRequest(
    val deviceId: String,
    val uniqueDeviceId: String,
    val baggageId: Int,
    val journeyId: Int,
    val recordLocator: String? = null,
    val custodyProofSurname: String? = null,
    val displayTicket: EbtTicket? = null,
    val journey: Journey? = null,
    val airlineSharingConsent: Boolean = false
)
