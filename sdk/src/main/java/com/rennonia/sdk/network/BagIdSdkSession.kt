package com.rennonia.sdk.network

/**
 * Holds the current session's access token, refresh token and client
 * certificate chain (DER), with helpers to persist and restore them via
 * [SessionSecureStore].
 *
 * The fields are `@Volatile` so that values written on one thread are
 * visible to readers on other threads.
 */
object BagIdSdkSession {
    @Volatile
    var accessToken: String? = null

    @Volatile
    var refreshToken: String? = null

    @Volatile
    var clientCertificateChainDer: ByteArray? = null

    /**
     * Clears memory only; the persisted copy stays until clearSecureStore is called.
     */
    fun clear() {
        accessToken = null
        refreshToken = null
        clientCertificateChainDer = null
    }

    /**
     * An empty chain counts as no certificate, the same as null.
     */
    fun hasClientCertificate(): Boolean =
        clientCertificateChainDer?.isNotEmpty() == true

    /**
     * Loads the persisted session, if any, from the secure store into memory.
     */
    fun restoreFromSecureStore() {
        // With nothing stored, the in-memory fields are left as they were rather than cleared.
        val persisted = SessionSecureStore.load() ?: return
        val (access, refresh, chain) = persisted.toRuntimeSession()
        // The three fields are written one at a time, so a concurrent reader may briefly see a mix
        // of old and new values.
        accessToken = access
        refreshToken = refresh
        clientCertificateChainDer = chain
    }

    fun persistToSecureStore() {
        SessionSecureStore.save(
            runtimeSessionToPersisted(
                accessToken = accessToken,
                refreshToken = refreshToken,
                certificateChainDer = clientCertificateChainDer,
            ),
        )
    }

    fun clearSecureStore() {
        SessionSecureStore.clear()
    }
}
