package com.rennonia.sdk.ble.bagidEbt

private const val TAG = "BLE_SDK"

/**
 * Debounce for disconnect events, in milliseconds.
 */
private const val DISCONNECT_DEBOUNCE_MS = 500L
