/*
 * Formats a ticket, logs the payload, rejects empty or overlong payloads, and sends the rest as a
 * baggage tag inside a session.
 */
package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbt.formatTicketForTransfer
import com.rennonia.sdk.ble.bagidEbt.logTicketPayloadBeforeBleTransfer
import com.rennonia.sdk.models.ticket.EbtTicket

internal suspend fun BagIdBleTagV21.writeTicketBlock(
    ticket: EbtTicket,
    transferLogLabel: String?,
) {
    val payload = formatTicketForTransfer(ticket)
    // A null or whitespace-only label falls back to "transfer".
    val label = transferLogLabel?.trim()?.takeIf { it.isNotEmpty() } ?: "transfer"
    // Logging runs before validation, so rejected payloads are still logged.
    logTicketPayloadBeforeBleTransfer(label, ticket, payload)
    if (payload.isBlank()) {
        throw IllegalArgumentException("Ticket payload is empty")
    }
    if (payload.length > 165) {
        throw IllegalArgumentException("Ticket payload too long (${payload.length} chars; max 165)")
    }
    withSession { session ->
        sendBaggageTagBlock(session, payload)
    }
}
