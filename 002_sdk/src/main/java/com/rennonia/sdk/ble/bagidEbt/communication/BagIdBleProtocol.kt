package com.rennonia.sdk.ble.bagidEbt.communication

/**
 * Private to this file, so the nametag sequence repeats the literal "BLE_PROTOCOL".
 */
private const val TAG = "BLE_PROTOCOL"
