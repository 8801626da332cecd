/*
 * Wraps one peripheral and the protocol object built on it. Each device operation is a suspend
 * call forwarded to the protocol, while link state comes straight from the peripheral. The class
 * does not enforce any call order.
 */
package com.rennonia.sdk.ble.bagidEbt.communication

import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.FirmwareVersion
import com.juul.kable.Peripheral
import com.juul.kable.State
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.StateFlow

/**
 * Used only for the log line written when disconnecting fails.
 */
private val TAG = "BLE_SESSION"

/**
 * Handles logic of reading data from using the Physical connection to the device
 */
public class DeviceSession internal constructor(
    private val peripheral: Peripheral,
    private val bagidBleProtocol: BagIdBleProtocol,
) {
    /**
     * State of the underlying physical connection
     */
    public val peripheralState: StateFlow<State> = peripheral.state

    public suspend fun getBatteryLife(): Int {
        return bagidBleProtocol.getBatteryLife()
    }

    public suspend fun getFwVersion(): FirmwareVersion {
        return bagidBleProtocol.getFwVersion()
    }

    public suspend fun getSerialNumber(type: BagIdDeviceType): String {
        // For BAGID_GO devices the serial number is never read over the link; an empty string is
        // returned instead.
        if (type == BagIdDeviceType.BAGID_GO) {
            return ""
        }
        return bagidBleProtocol.getSerialNumber()
    }

    public suspend fun getUuid(): String {
        return bagidBleProtocol.getGUID()
    }

    public suspend fun sendBaggageTag(exportedTag: String) {
        bagidBleProtocol.writeBaggageTag(exportedTag)
    }

    public suspend fun clearBagIdScreen() {
        bagidBleProtocol.clearBagTagDisplay()
    }

    public suspend fun hideTicketDisplay() {
        bagidBleProtocol.hideTicketDisplay()
    }

    public suspend fun restoreTicketDisplay() {
        bagidBleProtocol.restoreTicketDisplay()
    }

    public suspend fun sendNametag(header: String, imageBytes: ByteArray) {
        bagidBleProtocol.sendNametag(header, imageBytes)
    }

    /**
     * Disconnects the same peripheral whose state peripheralState exposes.
     */
    public suspend fun close() {
        try {
            peripheral.disconnect()
        } catch (e: Throwable) {
            Napier.e("Error disconnecting peripheral: ${e.message ?: e}", tag = TAG)
            // The failure is logged and then rethrown, so callers still see that disconnecting
            // went wrong.
            throw e
        }
    }

}
