/*
 * Wraps per-passenger booking payloads into one serializable request body under the "passengers"
 * key.
 */
package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JourneyFromAirlinePayloadRequest(
    @SerialName("passengers") @Required val passengers: List<JourneyFromAirlinePassengerPayload>
)
