/*
 * Serializable request body holding one device identifier; decoding rejects any input that lacks
 * uniqueDeviceId.
 */
package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EbtLockLookupRequest(
    @SerialName("uniqueDeviceId")
    @Required
    val uniqueDeviceId: String,
)
