/*
 * Builds compact JSON result strings for atomic UI operations and reads a tag type back from a
 * payload. Every envelope carries status and operation. Failures add code and message,
 * cancellations add message, and success envelopes nest their fields under data. Tag types are
 * written through AtomicTagType.toWire, so parseTagTypeFromPayload can read either a success
 * envelope's data.tagType or a top-level tagType.
 */
package com.rennonia.sdk.ui.atomic

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Failure result envelope. */
fun atomicUiFailureJson(operation: String, code: String, message: String): String =
    buildJsonObject {
        put("status", "FAILURE")
        put("operation", operation)
        put("code", code)
        put("message", message)
    }.toString()

/** Cancelled result envelope. */
fun atomicUiCancelledJson(operation: String, message: String = "cancelled"): String =
    buildJsonObject {
        put("status", "CANCELLED")
        put("operation", operation)
        put("message", message)
    }.toString()

fun atomicUiSelectTagTypeSuccessJson(tagType: AtomicTagType, rememberChoice: Boolean): String =
    buildJsonObject {
        put("status", "SUCCESS")
        put("operation", "SELECT_TAG_TYPE")
        putJsonObject("data") {
            put("tagType", tagType.toWire())
            put("rememberChoice", rememberChoice)
        }
    }.toString()

fun atomicUiServiceInfoSuccessJson(accepted: Boolean, alreadyRecorded: Boolean): String =
    buildJsonObject {
        put("status", "SUCCESS")
        put("operation", "SERVICE_INFO")
        putJsonObject("data") {
            put("accepted", accepted)
            put("alreadyRecorded", alreadyRecorded)
        }
    }.toString()

fun atomicUiPrepareTagSuccessJson(action: PrepareTagAction, tagType: AtomicTagType): String =
    buildJsonObject {
        put("status", "SUCCESS")
        put("operation", "PREPARE_TAG")
        putJsonObject("data") {
            put("action", action.wire)
            put("tagType", tagType.toWire())
        }
    }.toString()

/**
 * Extracts `tagType` from the payload's top level or from its `data` object. Returns null when
 * the payload is blank, unparseable, or the tag type is missing or unknown.
 */
fun parseTagTypeFromPayload(payloadJson: String?): AtomicTagType? {
    // Whitespace-only input becomes empty after trim and returns null, and a literal {} is
    // rejected before parsing.
    val raw = payloadJson?.trim()?.takeIf { it.isNotEmpty() && it != "{}" } ?: return null
    // Parse errors are swallowed, so malformed JSON returns null instead of throwing, and a valid
    // non-object such as an array is rejected on the next line.
    val element = runCatching { Json.parseToJsonElement(raw) }.getOrNull() ?: return null
    val obj = element as? JsonObject ?: return null
    // The top-level tagType wins, and data is consulted only when that value is absent or not a
    // primitive. So {"data":{"tagType":"BagTag"}} resolves to OTHER.
    val wire = (obj["tagType"] as? JsonPrimitive)?.content
        ?: ((obj["data"] as? JsonObject)?.get("tagType") as? JsonPrimitive)?.content
    return AtomicTagType.fromWire(wire)
}
