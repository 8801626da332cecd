package com.rennonia.sdk.ui.map

/** A device shown on the map. */
data class MapDevice(
    val id: String,
    val displayName: String,
    val modelName: String,
    val serialNumber: String,
    val proximityLabel: String,
    val lastSeenLabel: String,
    val airportLabel: String,
    val latitude: Double,
    val longitude: Double,
    val isWithYou: Boolean,
)
