/*
 * Holds SDK-internal constants: the reconnect scan window, the BLE failure messages and an 800 ms
 * settle delay. It also maps a connected device to the facade DeviceInfo.
 */
@file:JvmName("BagIdSdkKt")

package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.domain.ConnectedEbtDevice
import com.rennonia.sdk.models.DeviceInfo

/** Auto-reconnect scan window. */
internal const val RECONNECT_SCAN_TIMEOUT_MS = 12_000L

internal const val MSG_BLE_CONNECT_FAILED = "BLE connect failed"

internal const val MSG_NO_BLE_DEVICE_CONNECTED = "No BLE device connected."

internal const val MSG_BLE_RECONNECT_FAILED = "BLE reconnect failed"

internal const val MSG_BLE_RECONNECT_BEFORE_WRITE = "BLE reconnect failed before write retry"

internal const val HBS_POST_PROVISION_SETTLE_MS = 800L

/**
 * Keeps a null firmwareVersion as null, and turns any other value into its toString() text.
 */
internal fun ConnectedEbtDevice.toFacadeDeviceInfo(): DeviceInfo =
    DeviceInfo(
        deviceId,
        serialNumber,
        batteryLevel,
        firmwareVersion?.toString(),
    )
