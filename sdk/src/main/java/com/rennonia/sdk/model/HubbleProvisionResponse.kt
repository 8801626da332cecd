package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.openapitools.client.infrastructure.Base64ByteArray

/**
 * Hubble device provision response: the assigned device id, its master key
 * and an optional UTC timestamp in milliseconds.
 */
@Serializable
data class HubbleProvisionResponse(
    @SerialName("hubbleDeviceId") @Required val hubbleDeviceId: String,
    @SerialName("masterKey") @Required val masterKey: Base64ByteArray,
    @SerialName("utcMs") val utcMs: Long? = null
)
