/*
 * Serializable pair of a nonce and an attestation object string; decoding fails if either key is
 * absent.
 */
package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttestationLoginRequest(
    @SerialName("nonce")
    @Required
    val nonce: String,
    @SerialName("attestationObject")
    @Required
    val attestationObject: String,
)
