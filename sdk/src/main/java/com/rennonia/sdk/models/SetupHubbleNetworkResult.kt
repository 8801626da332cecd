package com.rennonia.sdk.models

/** Result of a Hubble network setup operation. */
data class SetupHubbleNetworkResult(
    val setupComplete: Boolean,
    val alreadyProvisioned: Boolean = false,
    val hubbleDeviceId: String? = null,
    val device: DeviceInfo,
)
