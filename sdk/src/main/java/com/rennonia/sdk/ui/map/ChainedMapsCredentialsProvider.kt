package com.rennonia.sdk.ui.map

/**
 * Tries [providers] in order until one returns credentials.
 */
class ChainedMapsCredentialsProvider(
    private vararg val providers: MapsCredentialsProvider,
) : MapsCredentialsProvider {
    override suspend fun resolve(): MapsCredentials? {
        for (provider in providers) {
            // The first non-null result wins; later providers are never called after it.
            provider.resolve()?.let { return it }
        }
        return null
    }
}
