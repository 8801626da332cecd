package com.rennonia.sdk.models

/** Input to `SetupHubbleNetwork(...)`. */
data class SetupHubbleNetworkRequest(
    val deviceId: String,
    val uniqueDeviceId: String,
)
