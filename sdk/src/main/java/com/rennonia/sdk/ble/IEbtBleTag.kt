package com.rennonia.sdk.ble

import com.rennonia.sdk.IEbtTag
import kotlinx.coroutines.flow.Flow

/**
 * BLE tag operations on top of [IEbtTag].
 */
interface IEbtBleTag : IEbtTag {
    /**
     * Scans for nearby tags.
     */
    override fun scan(): Flow<ScanEvent>

    /**
     * Connects to the tag identified by [deviceId].
     */
    override suspend fun connect(deviceId: String): Result<Unit>

    /**
     * Disconnects from the current tag.
     */
    override suspend fun disconnect(): Result<Unit>

    /**
     * Scans for the tag identified by [deviceId].
     */
    fun scan(deviceId: String): Flow<ScanEvent>
}
