package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Add a journey from scanned boarding-pass barcode data. */
@Serializable
data class JourneyAddWithBcbpRequest(
    @SerialName("scanData") @Required val scanData: String,
    @SerialName("airline") val airline: String? = null
)
