/*
 * Carries a nonce with its expiry instant and lifetime in seconds, read from or written as JSON.
 */
package com.rennonia.sdk.model

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON that lacks a key still decodes.
 */
@Serializable
public data class NonceResponse(
    @SerialName("nonce")
    val nonce: String? = null,
    @SerialName("expiresAt")
    val expiresAt: Instant? = null,
    @SerialName("ttlSeconds")
    val ttlSeconds: Int? = null,
)
