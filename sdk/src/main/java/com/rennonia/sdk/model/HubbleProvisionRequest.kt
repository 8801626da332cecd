/*
 * Provisioning request body with one optional flag that defaults to null when absent.
 */
package com.rennonia.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HubbleProvisionRequest(
    @SerialName("confirm")
    val confirm: Boolean? = null
)
