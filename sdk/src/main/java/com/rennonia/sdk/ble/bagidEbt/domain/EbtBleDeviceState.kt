/*
 * Pairs the connected device, or null, with the last error text, or null.
 */
package com.rennonia.sdk.ble.bagidEbt.domain

data class EbtBleDeviceState(
    val connectedDevice: ConnectedEbtDevice?,
    val lastError: String?
)
