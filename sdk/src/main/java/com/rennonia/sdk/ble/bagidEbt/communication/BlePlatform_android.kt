package com.rennonia.sdk.ble.bagidEbt.communication

import com.juul.kable.AndroidPeripheral
import com.juul.kable.Peripheral
import com.juul.kable.PeripheralBuilder
import com.juul.kable.ServicesDiscoveredPeripheral
import com.juul.kable.WriteType
import io.github.aakira.napier.Napier
import kotlinx.coroutines.delay
import kotlin.ranges.coerceIn

/** Conservative ATT payload when MTU is unused or not yet negotiated (MTU = 23 default). */
private const val SAFE_FALLBACK_PAYLOAD = 20

/** After requesting the MTU, poll for up to ~5s for cached MTU to reflect the request. */
private const val MTU_WAIT_STEPS = 100

private const val MTU_WAIT_DELAY_MS = 50L

/**
 * Requests a larger ATT MTU once services have been discovered.
 */
public fun PeripheralBuilder.configureBagIdBleConnection() {
    onServicesDiscovered {
        // 153 leaves a 150-byte write payload after the 3-byte ATT header, which is the threshold
        // awaitAttMaxWritePayload waits for.
        requestMtu(BleConstants.PREFERRED_MTU)
    }
}

// ITS Nametag image chunks are written with response.
internal fun itsNametagImageWriteType(): WriteType = WriteType.WithResponse

internal fun itsNametagStateWaitsUseGattReadFallback(): Boolean = false

// Delay applied after the nametag reports its display as updated.
internal fun itsNametagPostDisplayUpdatedDelayMs(): Long = 2_000L

/**
 * ATT-layer maximum payload for a single write/notify (MTU minus 3-byte ATT header),
 * via Kable's peripheral MTU. Falls back conservatively when MTU is unknown or
 * before negotiation completes.
 */
public fun attMaxWritePayload(peripheral: Peripheral): Int =
    (peripheral as? AndroidPeripheral)
        ?.mtu
        ?.value
        ?.let { mtu -> (mtu - 3).coerceIn(SAFE_FALLBACK_PAYLOAD, 512) }
        ?: SAFE_FALLBACK_PAYLOAD

/**
 * Request ITS Nametag MTU via [AndroidPeripheral.requestMtu], then wait for MTU update to propagate.
 */
public suspend fun ensureItsNametagMtu(peripheral: Peripheral): Int {
    (peripheral as? AndroidPeripheral)?.runCatching {
        // A failed request is only logged. The wait below still runs and returns whatever payload
        // is current, possibly the 20-byte fallback.
        requestMtu(BleConstants.PREFERRED_MTU)
    }?.onFailure { e ->
        Napier.w("ITS nametag requestMtu failed: ${e.message}", tag = "BLE_PLATFORM")
    }
    return awaitAttMaxWritePayload(peripheral)
}

/** Wait up to ~5s (100 × 50 ms) until the write payload reaches at least 150 bytes. */
public suspend fun awaitAttMaxWritePayload(peripheral: Peripheral): Int {
    // Non-Android peripherals expose no MTU, so this returns the 20-byte fallback at once instead
    // of polling.
    if (peripheral !is AndroidPeripheral) return attMaxWritePayload(peripheral)
    repeat(MTU_WAIT_STEPS) {
        val payload = attMaxWritePayload(peripheral)
        // The peer may grant less than requested. Then this never holds, and the loop runs its
        // full ~5 s.
        if (payload >= BleConstants.ITS_CHUNK_SIZE_BYTES) return payload
        delay(MTU_WAIT_DELAY_MS)
    }
    // After a timeout the result may be below 150 (MTU 100 gives 97). Callers must chunk writes by
    // the returned value.
    return attMaxWritePayload(peripheral)
}
