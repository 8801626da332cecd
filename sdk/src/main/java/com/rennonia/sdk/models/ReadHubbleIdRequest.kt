package com.rennonia.sdk.models

/** Input to `ReadHubbleId(...)`. */
data class ReadHubbleIdRequest(
    val deviceId: String,
    val uniqueDeviceId: String,
)
