package com.rennonia.sdk.ble.bagidEbtV21.communication

/**
 * This is private to the file, so other files in this package repeat the "BLE_PROTOCOL_V21"
 * literal.
 */
private const val TAG = "BLE_PROTOCOL_V21"
