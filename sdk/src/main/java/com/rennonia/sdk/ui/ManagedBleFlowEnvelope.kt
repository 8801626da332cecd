/*
 * Parses a JSON payload into a ManagedFlowEnvelope holding a schema version, an optional device
 * selection and a data object. Missing or malformed parts get defaults instead of failing.
 */
package com.rennonia.sdk.ui

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Unknown keys are skipped, and relaxed syntax such as unquoted strings is accepted.
 */
private val managedFlowJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/** Blank or unparseable input is treated as an empty root object. */
fun parseManagedFlowPayload(rawJson: String?): ManagedFlowEnvelope {
    // A root that is not an object, such as an array, throws in jsonObject and is caught here.
    val root = rawJson?.takeIf { it.isNotBlank() }?.let { raw ->
        runCatching { managedFlowJson.parseToJsonElement(raw).jsonObject }.getOrNull()
    } ?: JsonObject(emptyMap())

    // JSON null or a value of the wrong shape falls back like a missing field.
    val schemaVersion = root["schemaVersion"]?.jsonPrimitive?.intOrNull ?: 1
    val selectionObj = root["selection"] as? JsonObject
    val selection = selectionObj?.let { sel ->
        val deviceId = sel["deviceId"]?.jsonPrimitive?.content?.trim().orEmpty()
        // A selection without a non-blank deviceId is dropped, so its timeout is ignored.
        if (deviceId.isEmpty()) return@let null
        val timeout = sel["autoSelectTimeoutMs"]?.jsonPrimitive?.longOrNull ?: 12_000L
        ManagedFlowEnvelope.DeviceSelection(
            deviceId = deviceId,
            autoSelectTimeoutMs = timeout.coerceAtLeast(3_000L),
        )
    }
    // A missing or non-object data field becomes an empty object.
    val data = root["data"] as? JsonObject ?: JsonObject(emptyMap())
    return ManagedFlowEnvelope(schemaVersion, selection, data)
}
