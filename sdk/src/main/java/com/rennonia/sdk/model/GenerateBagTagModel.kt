package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request model for generating a bag tag
 */
@Serializable
data class GenerateBagTagModel(
    @SerialName("passengerList")
    @Required
    val passengerList: List<PassengerDTO>,
    @SerialName("lpn")
    val lpn: String? = null, // Default to null
    @SerialName("slotNumber")
    val slotNumber: Int? = null // Default to null
)
