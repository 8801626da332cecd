/*
 * Immutable device record with a model string. JvmOverloads lets Java callers omit
 * advertisedUniqueId, which defaults to null.
 */
package com.rennonia.sdk

class BagIdRnEbtSnapshot @JvmOverloads constructor(
    val deviceId: String,
    val uuid: String,
    val serialNumber: String?,
    val batteryLevel: Int?,
    val firmwareVersion: String?,
    val displayName: String,
    val bagIdModel: String,
    val advertisedUniqueId: String? = null,
)
