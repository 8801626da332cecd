/*
 * Serializable guest login payload of a nonce and an attestation object.
 */
package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either key is absent.
 */
@Serializable
data class GuestLoginRequest(
    @SerialName("nonce")
    @Required
    val nonce: String,
    @SerialName("attestationObject")
    @Required
    val attestationObject: String
)
