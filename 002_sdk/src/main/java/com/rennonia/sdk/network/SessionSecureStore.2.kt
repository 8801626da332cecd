package com.rennonia.sdk.network

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
fun PersistedSession.toRuntimeSession(): Triple<String?, String?, ByteArray?> {
    // A stored certificate string that fails Base64 decoding becomes null instead of throwing, so
    // the tokens are still returned.
    val certificateBytes = clientCertificateChainDerBase64
        ?.let { runCatching { Base64.decode(it) }.getOrNull() }
    return Triple(accessToken, refreshToken, certificateBytes)
}

@OptIn(ExperimentalEncodingApi::class)
fun runtimeSessionToPersisted(
    accessToken: String?,
    refreshToken: String?,
    certificateChainDer: ByteArray?,
): PersistedSession {
    // A null chain stays null, with no empty string stored.
    val encodedCertificate = certificateChainDer?.let { Base64.encode(it) }
    return PersistedSession(
        accessToken = accessToken,
        refreshToken = refreshToken,
        clientCertificateChainDerBase64 = encodedCertificate,
    )
}
