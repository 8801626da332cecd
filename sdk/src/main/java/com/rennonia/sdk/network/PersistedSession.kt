/*
 * Serializable snapshot of session tokens and certificate chain; null defaults let missing JSON
 * keys decode.
 */
package com.rennonia.sdk.network

import kotlinx.serialization.Serializable

@Serializable
internal data class PersistedSession(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val clientCertificateChainDerBase64: String? = null,
)
