/*
 * Backend connection settings; normalizedBaseUrl appends a slash only when missing.
 */
package com.rennonia.sdk.network

data class BackendApiConfig(
    val baseUrl: String,
    val sourceAppKey: String,
) {
    val normalizedBaseUrl: String
        get() = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
}
