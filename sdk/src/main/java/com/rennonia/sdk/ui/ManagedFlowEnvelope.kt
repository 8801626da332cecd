package com.rennonia.sdk.ui

import kotlinx.serialization.json.JsonObject

/**
 * Transport envelope for managed flow presentation.
 *
 * Carries the schema version, an optional device selection and the flow
 * payload in [data].
 */
data class ManagedFlowEnvelope(
    val schemaVersion: Int,
    val selection: DeviceSelection?,
    val data: JsonObject,
) {
    /**
     * A null selection in the envelope means only schemaVersion and data are carried.
     */
    data class DeviceSelection(
        val deviceId: String,
        val autoSelectTimeoutMs: Long,
    )
}
