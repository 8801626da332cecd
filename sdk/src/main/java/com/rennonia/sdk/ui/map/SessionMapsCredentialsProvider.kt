package com.rennonia.sdk.ui.map

/**
 * Session source; currently provides no credentials.
 */
class SessionMapsCredentialsProvider : MapsCredentialsProvider {
    /**
     * Always null, so this source never supplies map credentials.
     */
    override suspend fun resolve(): MapsCredentials? = null
}
