package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.models.ticket.EbtTicket

internal suspend fun BagIdBleTag.writeTicketBlock(ticket: EbtTicket, transferLogLabel: String?) {
    val payload = formatTicketForTransfer(ticket)
    val label = transferLogLabel?.trim()?.takeIf { it.isNotEmpty() } ?: "transfer"
    logTicketPayloadBeforeBleTransfer(label, ticket, payload)
    if (payload.isBlank()) {
        throw IllegalArgumentException("Ticket payload is empty")
    }
    if (payload.length > 149) {
        throw IllegalArgumentException(
            "Ticket payload too long (${payload.length} chars; max 149)"
        )
    }
    withSession { session -> session.sendBaggageTag(payload) }
}
