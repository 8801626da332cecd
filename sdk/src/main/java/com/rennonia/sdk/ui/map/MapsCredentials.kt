package com.rennonia.sdk.ui.map

/**
 * Resolved Maps SDK credentials for the BagID map surface. Either or both keys may be null.
 */
data class MapsCredentials(
    val androidMapsKey: String?,
    val iosMapsKey: String?,
)
