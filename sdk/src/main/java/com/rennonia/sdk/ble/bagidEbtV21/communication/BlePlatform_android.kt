package com.rennonia.sdk.ble.bagidEbtV21.communication

import com.juul.kable.AndroidPeripheral
import com.juul.kable.Peripheral
import com.juul.kable.PeripheralBuilder
import com.juul.kable.WriteType
import io.github.aakira.napier.Napier
import kotlinx.coroutines.delay

/** Default ATT MTU (23 bytes) minus ATT headers → safe fallback when MTU not yet negotiated. */
private const val ATT_HEADER = 3
private const val SAFE_FALLBACK_PAYLOAD = 23 - ATT_HEADER  // 20

// How long to wait for the MTU callback after connect before falling back to the floor (ms/steps).
private const val MTU_WAIT_STEPS = 100   // 100 × 50 ms = 5 s max
private const val MTU_WAIT_DELAY_MS = 50L

/**
 * Configure the Android Kable connection: request the preferred ATT MTU once GATT
 * service discovery completes.
 */
fun PeripheralBuilder.configureBagIdBleV21Connection() {
    // MTU is requested only after discovery, and negotiation completes asynchronously, so readers
    // must wait for mtu.value.
    onServicesDiscovered {
        requestMtu(BleConstants.PREFERRED_MTU)
    }
}

/**
 * Return the ATT max-write payload for the connected Android peripheral.
 * Reads AndroidPeripheral.mtu.value.
 * Falls back to SAFE_FALLBACK_PAYLOAD (20) if the cast fails or MTU not yet negotiated.
 */
fun attMaxWritePayloadV21(peripheral: Peripheral): Int {
    val android = peripheral as? AndroidPeripheral ?: return SAFE_FALLBACK_PAYLOAD
    val mtu = android.mtu.value ?: return SAFE_FALLBACK_PAYLOAD
    // For example, MTU 153 gives 150, MTU 517 gives 514 clamped to 512, and anything under 23
    // gives 20.
    return (mtu - ATT_HEADER).coerceIn(SAFE_FALLBACK_PAYLOAD, 512)
}

/**
 * Wait up to ~5 s for the negotiated MTU to fit an ITS chunk, then return the usable payload.
 */
suspend fun awaitAttMaxWritePayloadV21(peripheral: Peripheral): Int {
    if (peripheral !is AndroidPeripheral) return attMaxWritePayloadV21(peripheral)
    repeat(MTU_WAIT_STEPS) {
        val payload = attMaxWritePayloadV21(peripheral)
        // Returns as soon as one ITS chunk fits, which needs an MTU of at least 153.
        if (payload >= BleConstants.ITS_CHUNK_SIZE_BYTES) return payload
        delay(MTU_WAIT_DELAY_MS)
    }
    // After about 5 s this may return less than 150, so callers must handle a smaller payload.
    return attMaxWritePayloadV21(peripheral)
}

/** Re-negotiate MTU for the ITS image transfer, then return usable ATT payload. */
suspend fun ensureItsNametagMtu(peripheral: Peripheral): Int {
    val android = peripheral as? AndroidPeripheral
    if (android != null) {
        // A failed request is logged and ignored, and the MTU wait still runs.
        runCatching { android.requestMtu(BleConstants.PREFERRED_MTU) }
            .onFailure { Napier.w("ITS nametag requestMtu failed: ${it.message}", tag = "BLE_PLATFORM_V21") }
    }
    return awaitAttMaxWritePayloadV21(peripheral)
}

fun itsNametagImageWriteType(): WriteType = WriteType.WithResponse
/**
 * False means ITS state waits use notifications rather than GATT reads.
 */
fun itsNametagStateWaitsUseGattReadFallback(): Boolean = false
fun itsNametagPostDisplayUpdatedDelayMs(): Long = 2_000L
/**
 * Cert chunks go without response, so the 5 ms delay from secCertChunkDelayMs is the only pacing
 * between them.
 */
fun secCertChunkWriteType(): WriteType = WriteType.WithoutResponse
fun secCertChunkDelayMs(): Long = BleConstants.SEC_HANDSHAKE_CHUNK_DELAY_MS
// Auth status is polled with GATT reads.
fun secAuthStatusUsesGattRead(): Boolean = true
