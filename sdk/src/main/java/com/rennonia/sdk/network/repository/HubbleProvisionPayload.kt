package com.rennonia.sdk.network.repository

import kotlinx.serialization.Serializable

/**
 * Payload for provisioning a hubble device with its master key.
 */
@Serializable
data class HubbleProvisionPayload(
    val hubbleDeviceId: String,
    val masterKey: String,
    val utcMs: Long? = null
)
