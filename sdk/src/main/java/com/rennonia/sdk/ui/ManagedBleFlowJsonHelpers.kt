/*
 * Extension helpers read optional and required fields from kotlinx JSON objects, and derive target
 * ids and a selection timeout from a managed flow envelope.
 */
package com.rennonia.sdk.ui

import com.rennonia.sdk.ble.discovery.normalizeBagIdFicrHex
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Whitespace-only values count as absent, so callers never get an empty string.
 */
fun JsonObject.optString(key: String): String? =
    this[key]?.jsonPrimitive?.content?.trim()?.takeIf { it.isNotEmpty() }

fun JsonObject.getInt(key: String): Int =
    this[key]?.jsonPrimitive?.int
        ?: throw IllegalArgumentException("Missing or invalid int field: $key")

fun JsonObject.optInt(key: String): Int? = this[key]?.jsonPrimitive?.int

fun JsonObject.optBoolean(key: String, default: Boolean = false): Boolean =
    this[key]?.jsonPrimitive?.boolean ?: default

/**
 * An empty object is treated like a missing key.
 */
fun JsonObject.optJsonObject(key: String): JsonObject? =
    this[key]?.jsonObject?.takeIf { it.isNotEmpty() }

fun JsonObject.optJsonArray(key: String): JsonArray? = this[key]?.jsonArray

fun JsonObject.requireJsonObject(key: String): JsonObject =
    this[key]?.jsonObject ?: throw IllegalArgumentException("Missing object field: $key")

fun JsonObject.optLong(key: String): Long? = this[key]?.jsonPrimitive?.content?.toLongOrNull()

fun ManagedFlowEnvelope.targetGuid(): String? = data.optString("uniqueDeviceId")

/**
 * The target GUID is used only when normalizing the advertised id yields null.
 */
fun ManagedFlowEnvelope.advertisedUniqueId(): String? =
    normalizeBagIdFicrHex(data.optString("advertisedUniqueId"))
        ?: normalizeBagIdFicrHex(targetGuid())

/**
 * The selection's value wins, then the data field, then 12000; the result is floored, so 1500
 * becomes 3000.
 */
fun ManagedFlowEnvelope.autoSelectTimeoutMs(): Long =
    (selection?.autoSelectTimeoutMs
        ?: data.optLong("autoSelectTimeoutMs")
        ?: 12_000L).coerceAtLeast(3_000L)

/**
 * Elements that are not objects are dropped instead of failing the whole list.
 */
fun JsonArray.toJsonObjectList(): List<JsonObject> =
    mapNotNull { runCatching { it.jsonObject }.getOrNull() }
