package com.rennonia.sdk

import com.rennonia.sdk.models.ticket.EbtTicket

/**
 * Contract for electronic baggage tags.
 */
interface IEbtTag {
    /**
     * Write a ticket to the tag. [transferLogLabel] is optional context for transfer logging.
     */
    suspend fun writeTicket(ticket: EbtTicket, transferLogLabel: String? = null): Result<Unit>
    /**
     * Like writeTicket, these report failure through their Result, so callers must check it rather
     * than catch.
     */
    suspend fun blankDisplay(): Result<Unit>
    suspend fun readBattery(): Result<Int>
    suspend fun readFirmware(): Result<String>
}
