/*
 * Supplies fixed keys, trimmed, treating blank values as missing.
 */
package com.rennonia.sdk.ui.map

/** Fixed credentials, e.g. values a partner already holds. */
class StaticMapsCredentialsProvider(
    private val androidMapsKey: String?,
    private val iosMapsKey: String?,
) : MapsCredentialsProvider {
    override suspend fun resolve(): MapsCredentials? {
        val android = androidMapsKey?.trim()?.takeIf { it.isNotEmpty() }
        val ios = iosMapsKey?.trim()?.takeIf { it.isNotEmpty() }
        // Null only when neither key survives; a whitespace-only Android key with a null iOS key
        // yields null.
        return if (android == null && ios == null) null else MapsCredentials(android, ios)
    }
}
