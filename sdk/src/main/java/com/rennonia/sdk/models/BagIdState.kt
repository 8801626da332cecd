/*
 * Snapshot of auth, session expiry, connected device, general and BLE error strings, and the
 * identified EbtTagIdentity.
 */
package com.rennonia.sdk.models

import com.rennonia.sdk.ble.domain.EbtTagIdentity

data class BagIdState(
    val authenticated: Boolean,
    val sessionExpired: Boolean,
    val connectedDevice: DeviceInfo?,
    val lastError: String?,
    val bleLastError: String?,
    val identifiedEbtTagIdentity: EbtTagIdentity? = null
)
