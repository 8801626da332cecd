/*
 * An optional locale and a map of string overrides, both null when omitted.
 */
package com.rennonia.sdk.models

data class BagIdLocalization(
    val locale: String? = null,
    val overrides: Map<String, String>? = null
)
