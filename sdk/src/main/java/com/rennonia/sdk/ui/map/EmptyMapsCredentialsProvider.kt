/*
 * Always resolves null, so a chained provider moves on to the next.
 */
package com.rennonia.sdk.ui.map

class EmptyMapsCredentialsProvider : MapsCredentialsProvider {
    override suspend fun resolve(): MapsCredentials? = null
}
