package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.IEbtBleTag
import com.rennonia.sdk.ble.bagidEbt.domain.EbtBleDeviceState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Extended public interface for the EBT BLE protocol.
 *
 * Adds EBT-specific functionality to the standard [IEbtBleTag].
 */
interface IBagIdBleTag : IEbtBleTag {

    /** Observe live device state. */
    val state: StateFlow<EbtBleDeviceState>

    /** Scan for nearby BagID EBT devices. */
    override fun scan(): Flow<BagIdScanEvent>

    /** Scan for a specific BagID EBT device. */
    override fun scan(deviceId: String): Flow<BagIdScanEvent>

    /**
     * Optional hook for transports that need preparation before EBT authorization.
     * Succeeds immediately by default.
     */
    suspend fun prepareEbtAuthorization(): Result<Unit> = Result.success(Unit)

    /**
     * Optional hook for handing a transaction token to the transport.
     * Succeeds immediately by default.
     */
    suspend fun submitTransactionToken(transactionToken: String): Result<Unit> = Result.success(Unit)

    /** Push a cleared display to the tag (screen off). */
    suspend fun hideTicketDisplay(): Result<Unit>

    /** Restore the tag's display to show stored ticket data (screen on). */
    suspend fun restoreTicketDisplay(): Result<Unit>

    /** Send a nametag image with a header to the device. */
    suspend fun sendNametag(header: String, imageBytes: ByteArray): Result<Unit>

    /** Read the tag's RFID Tag ID (TID) as a string. */
    suspend fun readRfidTid(): Result<String>

    /** Read the HubbleID string from the device. */
    suspend fun readHubbleId(): Result<String?>

    /** Check whether the device has a Hubble provisioning blob (does NOT return the blob itself). */
    suspend fun isHubbleProvisioned(): Result<Boolean>

    /** Write a raw Hubble provisioning blob to the device. */
    suspend fun writeHubbleProvision(blob: ByteArray): Result<Unit>
}
