package com.rennonia.sdk.ble.bagidEbtV21

private const val TAG = "BLE_SDK_V21"

/**
 * Disconnect debounce window of 500 ms, which is half a second.
 */
private const val DISCONNECT_DEBOUNCE_MS = 500L
