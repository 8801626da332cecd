/*
 * Serializable request body with one required string, the device id, under the JSON key
 * uniqueDeviceId.
 */
package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EbtUnlockRequest(
    @SerialName("uniqueDeviceId")
    @Required
    val uniqueDeviceId: String,
)
