package com.rennonia.sdk.ui.map

/**
 * Resolves Maps SDK credentials for the BagID map surface. Returns null when no credentials
 * are available.
 */
interface MapsCredentialsProvider {
    /**
     * A non-null result may still hold a null key, so callers check each key.
     */
    suspend fun resolve(): MapsCredentials?
}
