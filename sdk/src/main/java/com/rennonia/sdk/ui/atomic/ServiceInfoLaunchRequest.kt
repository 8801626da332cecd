/*
 * Holds the Service Info launch inputs; validate returns the first blank-field message, or null
 * when apiBaseUrl and sourceAppKey are both set.
 */
package com.rennonia.sdk.ui.atomic

data class ServiceInfoLaunchRequest(
    val apiBaseUrl: String,
    val sourceAppKey: String,
    val federatedToken: String,
    /** Optional payload JSON. */
    val payloadJson: String? = null,
) {
    fun validate(): String? {
        if (apiBaseUrl.isBlank()) return "apiBaseUrl is required."
        if (sourceAppKey.isBlank()) return "sourceAppKey is required."
        return null
    }
}
