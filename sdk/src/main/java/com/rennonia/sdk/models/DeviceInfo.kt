package com.rennonia.sdk.models

/**
 * Information read from a connected BAGID device.
 */
public data class DeviceInfo(
    val deviceId: String,
    val serialNumber: String?,
    val batteryLevel: Int?,
    val firmwareVersion: String?,
    /** RFID tag identifier, if available. */
    val rfidTid: String? = null,
)
