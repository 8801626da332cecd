package com.rennonia.sdk

import com.rennonia.sdk.ble.ScanEvent
import com.rennonia.sdk.models.ticket.EbtTicket
import kotlinx.coroutines.flow.Flow

/**
 * Contract for electronic baggage tags.
 */
interface IEbtTag {
    fun scan(): Flow<ScanEvent>
    suspend fun connect(deviceId: String): Result<Unit>
    suspend fun disconnect(): Result<Unit>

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
