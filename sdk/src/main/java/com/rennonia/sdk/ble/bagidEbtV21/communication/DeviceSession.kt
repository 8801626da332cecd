package com.rennonia.sdk.ble.bagidEbtV21.communication

import com.rennonia.sdk.ble.bagidEbt.BleAuthHandshakeMock
import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.FirmwareVersion
import com.juul.kable.Peripheral
import com.juul.kable.State
import io.github.aakira.napier.Napier
import kotlin.io.encoding.Base64
import kotlinx.coroutines.flow.StateFlow

private const val TAG = "BLE_SESSION_V21"

/**
 * The backend's `transactionToken` (base64 text, standard alphabet, padding optional) as the raw
 * bytes written to SEC TRANSACTION_TOKEN. Throws on blank or malformed text.
 */
fun decodeEbtAuthorizationTransactionToken(transactionToken: String): ByteArray {
    val text = transactionToken.trim()
    require(text.isNotEmpty()) { "Transaction token is empty." }
    return Base64.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL).decode(text)
}

/**
 * High-level handle for a connected peripheral.
 *
 * Intended lifecycle (v21 protocol):
 *  1) call [performSecEstablishment] to submit the certificate chain and obtain the device nonce
 *  2) obtain a transaction token for that nonce from the backend
 *  3) call [submitTransactionToken] to deliver the token to the device
 *  4) send PAX data with [sendBaggageTag]
 */
class DeviceSession(
    private val peripheral: Peripheral,
    private val bagidBleProtocol: BagIdBleProtocol
) {
    val peripheralState: StateFlow<State> = peripheral.state

    /**
     * BAGID_GO skips the BLE read and returns "", so callers must treat an empty string as "no
     * serial number".
     */
    suspend fun getSerialNumber(type: BagIdDeviceType): String {
        if (type == BagIdDeviceType.BAGID_GO)
            return ""
        return bagidBleProtocol.getSerialNumber()
    }

    suspend fun getUuid(): String = bagidBleProtocol.getGUID()


    /**
     * two-step SEC kickoff:
     * 1. runs the establishment handshake with [certChainDer].
     * 2. reads the device nonce produced by the handshake and stores it
     *    in [BleAuthHandshakeMock] so it can be used in the backend challenge.
     *
     * the resulting token should later be passed to [submitTransactionToken].
     */
    suspend fun performSecEstablishment(certChainDer: ByteArray) {
        bagidBleProtocol.establishmentHandshake(certChainDer)
        // If no nonce comes back, this throws IllegalStateException and nothing is recorded.
        val nonceHex = checkNotNull(bagidBleProtocol.nonceHexForBackend) {
            "SEC handshake did not produce a device nonce."
        }
        // The nonce is recorded only after the handshake has fully succeeded.
        BleAuthHandshakeMock.recordDeviceNonceFromSec(nonceHex)
    }

    /**
     * decodes a backend-issued transaction token and delivers it to the device,
     * which then accepts PAX payloads via [sendBaggageTag].
     */
    suspend fun submitTransactionToken(transactionToken: String) {
        // Decoding runs before the BLE write, so if it throws, nothing reaches the device.
        val decoded = decodeEbtAuthorizationTransactionToken(transactionToken)
        bagidBleProtocol.deliverBackendTransactionToken(decoded)
    }

    suspend fun sendBaggageTag(exportedTag: String) {
        // encodeToByteArray sends the tag as UTF-8 bytes.
        bagidBleProtocol.writePaxDataOrSecurePayload(exportedTag.encodeToByteArray())
    }

    suspend fun getFwVersion(): FirmwareVersion = bagidBleProtocol.readFirmwareVersionPreferSecElseBts()

    suspend fun getBatteryLife() = bagidBleProtocol.getBatteryLife()

    suspend fun getRfidTidHex() = bagidBleProtocol.readRfidTidHex()

    suspend fun getHubbleDeviceIdHex() = bagidBleProtocol.readHubbleDeviceIdHex()

    suspend fun isHubbleProvisioned() = bagidBleProtocol.readHubbleProvisionStatus()

    suspend fun writeHubbleProvision(blob: ByteArray) = bagidBleProtocol.writeHubbleProvision(blob)

    suspend fun clearBagIdScreen() = bagidBleProtocol.clearTicketOnDisplay()

    suspend fun sendNametag(header: String, imageBytes: ByteArray) = bagidBleProtocol.sendNametagImageItsFlow(header, imageBytes)

    suspend fun hideTicketDisplay() = bagidBleProtocol.hideTicketDisplay()

    suspend fun restoreTicketDisplay() = bagidBleProtocol.restoreTicketDisplay()

    suspend fun close() {
        // SEC state is dropped before disconnecting, so it is gone even if disconnect fails. If
        // this call throws, disconnect is skipped.
        bagidBleProtocol.disposeSecState()
        // A failure is logged and then rethrown, so close() still fails for the caller.
        runCatching { peripheral.disconnect() }
            .onFailure {
                Napier.e("Error disconnecting peripheral: ${it.message ?: it.toString()}", tag = TAG)
                throw it
            }
    }
}
