/*
 * Carries a device id, record locator and surname together as one serializable request body.
 */
package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EbtCustodyProofRequest(
    @SerialName("uniqueDeviceId")
    @Required
    val uniqueDeviceId: String,
    @SerialName("recordLocator")
    @Required
    val recordLocator: String,
    @SerialName("surname")
    @Required
    val surname: String,
)
