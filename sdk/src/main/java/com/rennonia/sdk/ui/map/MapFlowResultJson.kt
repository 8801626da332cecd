/*
 * Builds the map flow's JSON result strings: failures with status FAILURE, a code and a message,
 * cancellations with status CANCELLED, and init-unavailable payloads built by the shared
 * managed-flow helper.
 */
package com.rennonia.sdk.ui.map

import com.rennonia.sdk.models.UnavailableReason
import com.rennonia.sdk.ui.managedFlowInitUnavailableJson
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Payload shapes for the map flow, aligned to managed-flow result contracts.
 */
public fun mapFlowFailureJson(
    code: String,
    message: String,
    reason: String? = null,
    detail: String? = null,
): String =
    buildJsonObject {
        put("status", "FAILURE")
        put("code", code)
        put("message", message)
        // Blank optional fields are left out, so a reason of "  " trims to empty and no reason key
        // is written.
        reason?.trim()?.takeIf { it.isNotEmpty() }?.let { put("reason", it) }
        detail?.trim()?.takeIf { it.isNotEmpty() }?.let { put("detail", it) }
    }.toString()

public fun mapFlowCancelledJson(message: String = "cancelled"): String =
    buildJsonObject {
        put("status", "CANCELLED")
        put("message", message)
    }.toString()

public fun mapFlowInitUnavailableJson(
    reason: UnavailableReason,
    detail: String?,
): String = managedFlowInitUnavailableJson(reason, detail)
