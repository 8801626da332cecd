package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.bagidEbt.domain.EbtBleDeviceState

private const val SCAN_TAG = "COMMON_EBT_BLE"

/**
 * Returns the first state with a connected device; otherwise a state without a device
 * that carries the first reported error.
 */
internal fun mergeEbtBleDeviceStates(states: List<EbtBleDeviceState>): EbtBleDeviceState {
    val withSession = states.firstOrNull { it.connectedDevice != null }
    if (withSession != null) return withSession
    return EbtBleDeviceState(
        connectedDevice = null,
        lastError = states.firstNotNullOfOrNull { it.lastError },
    )
}
