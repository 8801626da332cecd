@file:JvmName("DeviceSessionKt")

package com.rennonia.sdk.ble.bagidEbtV21.communication

/**
 * Private to this file, so it can't be used from DeviceSession.
 */
private const val TAG = "BLE_SESSION_V21"
