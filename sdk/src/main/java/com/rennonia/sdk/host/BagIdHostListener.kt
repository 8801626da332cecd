/*
 * Host callbacks: only state changes must be handled; BLE device-state and analytics callbacks
 * default to no-ops.
 */
package com.rennonia.sdk.host

import com.rennonia.sdk.ble.bagidEbt.domain.EbtBleDeviceState
import com.rennonia.sdk.models.BagIdState

interface BagIdHostListener {
    fun onBagIdStateChanged(state: BagIdState)
    fun onEbtBleDeviceStateChanged(ble: EbtBleDeviceState) {}
    fun onAnalyticsEvent(event: String, detail: String? = null) {}
}
