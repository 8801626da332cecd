/*
 * Carries the two device identifiers that a clear-tag request sends together.
 */
package com.rennonia.sdk.models

data class ClearTagRequest(
    val deviceId: String,
    val uniqueDeviceId: String
)
