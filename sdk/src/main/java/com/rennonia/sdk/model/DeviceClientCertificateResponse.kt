package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.openapitools.client.infrastructure.Base64ByteArray

/**
 * Response containing the client certificate chain.
 */
@Serializable
data class DeviceClientCertificateResponse(
    @SerialName(value = "certificateChain") @Required val certificateChain: Base64ByteArray
)
