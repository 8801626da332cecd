/*
 * Serializes the outcome of a managed BLE flow into a JSON string with a top-level "status" of
 * FAILURE, SUCCESS or CANCELLED. Failure objects carry "code", "message" and optional "reason" and
 * "detail". Success objects carry an "operation" name and a "data" object specific to that
 * operation. The init-unavailable path first builds a readable message from the reason, then hands
 * it to the generic failure builder. Across the builders, nullable or blank optional values are
 * left out of the JSON rather than written as null.
 */
package com.rennonia.sdk.ui

import com.rennonia.sdk.models.SetupHubbleNetworkResult
import com.rennonia.sdk.models.TransferResult
import com.rennonia.sdk.models.UnavailableReason
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * "code" and "message" are written exactly as passed. "reason" and "detail" are trimmed, and the
 * key is omitted when the value is null or blank, so a detail of "  " produces no "detail" key at
 * all.
 */
internal fun managedFlowFailureJson(
    code: String,
    message: String,
    reason: String? = null,
    detail: String? = null,
): String = buildJsonObject {
    put("status", "FAILURE")
    put("code", code)
    put("message", message)
    reason?.trim()?.takeIf { it.isNotEmpty() }?.let { put("reason", it) }
    detail?.trim()?.takeIf { it.isNotEmpty() }?.let { put("detail", it) }
}.toString()

internal fun initUnavailableUserMessage(
    reason: UnavailableReason,
    detail: String?,
): String {
    // Because this `when` is an expression over the enum with no else branch, adding a new
    // UnavailableReason constant fails compilation until a message is added here.
    val base = when (reason) {
        UnavailableReason.TOKEN_PROVIDER_FAILED ->
            "SDK sign-in token is missing or invalid."
        UnavailableReason.FEDERATION_REJECTED ->
            "BagID rejected the federated token."
        UnavailableReason.NETWORK_ERROR ->
            "Could not reach the BagID API."
        UnavailableReason.SECURE_STORAGE_UNAVAILABLE ->
            "Could not read or write the SDK session on this device."
    }
    // A null or blank detail returns the base sentence alone. Otherwise the result is the base,
    // then " — ", then the trimmed detail, so " timeout " becomes "<base> — timeout".
    val d = detail?.trim()?.takeIf { it.isNotEmpty() } ?: return base
    return "$base — $d"
}

/**
 * The reason is sent twice: as readable text inside "message" and as the enum constant's name (for
 * example "NETWORK_ERROR") under "reason". The raw detail also goes to both places, and each use
 * trims it separately.
 */
internal fun managedFlowInitUnavailableJson(reason: UnavailableReason, detail: String?): String =
    managedFlowFailureJson(
        code = "INIT_UNAVAILABLE",
        message = initUnavailableUserMessage(reason, detail),
        reason = reason.name,
        detail = detail,
    )

internal fun managedFlowSuccessReadBatteryJson(
    batteryLevel: Int,
    resolvedBleDeviceId: String,
): String = buildJsonObject {
    put("status", "SUCCESS")
    put("operation", "READ_BATTERY")
    // Every success builder except the transfer one puts the echoed resolvedBleDeviceId inside
    // "data" next to its own payload.
    putJsonObject("data") {
        put("batteryLevel", batteryLevel)
        put("resolvedBleDeviceId", resolvedBleDeviceId)
    }
}.toString()

internal fun managedFlowSuccessReadFirmwareJson(
    firmware: String,
    resolvedBleDeviceId: String,
): String = buildJsonObject {
    put("status", "SUCCESS")
    put("operation", "READ_FIRMWARE")
    putJsonObject("data") {
        put("firmware", firmware)
        put("resolvedBleDeviceId", resolvedBleDeviceId)
    }
}.toString()

internal fun managedFlowSuccessReadRfidTidJson(
    rfidTid: String,
    resolvedBleDeviceId: String,
): String = buildJsonObject {
    put("status", "SUCCESS")
    put("operation", "READ_RFID_TID")
    putJsonObject("data") {
        put("rfidTid", rfidTid)
        put("resolvedBleDeviceId", resolvedBleDeviceId)
    }
}.toString()

internal fun managedFlowSuccessReadHubbleIdJson(
    hubbleId: String,
    resolvedBleDeviceId: String,
): String = buildJsonObject {
    put("status", "SUCCESS")
    put("operation", "READ_HUBBLE_ID")
    putJsonObject("data") {
        put("hubbleId", hubbleId)
        put("resolvedBleDeviceId", resolvedBleDeviceId)
    }
}.toString()

/**
 * The operation name comes from the caller and is written verbatim, so a misspelled name reaches
 * the output unchanged. The "success" flag is always true here.
 */
internal fun managedFlowSuccessSimpleJson(operation: String, resolvedBleDeviceId: String): String =
    buildJsonObject {
        put("status", "SUCCESS")
        put("operation", operation)
        putJsonObject("data") {
            put("success", true)
            put("resolvedBleDeviceId", resolvedBleDeviceId)
        }
    }.toString()

internal fun managedFlowSuccessClearJson(
    success: Boolean,
    unlocked: Boolean,
    resolvedBleDeviceId: String,
): String = buildJsonObject {
    put("status", "SUCCESS")
    put("operation", "CLEAR")
    putJsonObject("data") {
        put("success", success)
        put("unlocked", unlocked)
        put("resolvedBleDeviceId", resolvedBleDeviceId)
    }
}.toString()

internal fun managedFlowSuccessNametagJson(
    success: Boolean,
    resolvedBleDeviceId: String,
): String = buildJsonObject {
    put("status", "SUCCESS")
    put("operation", "SEND_NAMETAG")
    putJsonObject("data") {
        put("success", success)
        put("resolvedBleDeviceId", resolvedBleDeviceId)
    }
}.toString()

internal fun managedFlowSuccessHubbleSetupJson(
    result: SetupHubbleNetworkResult,
    resolvedBleDeviceId: String,
): String = buildJsonObject {
    put("status", "SUCCESS")
    put("operation", "HUBBLE_SETUP")
    // The top-level "code" key exists only when setup completed. An incomplete setup yields a
    // success object with no "code" at all.
    if (result.setupComplete) {
        put("code", "HUBBLE_SETUP_COMPLETE_REPAIR")
    }
    putJsonObject("data") {
        put("setupComplete", result.setupComplete)
        put("alreadyProvisioned", result.alreadyProvisioned)
        // Nullable result and device fields are omitted when null instead of being serialized as
        // JSON null, so consumers must treat these keys as optional.
        result.hubbleDeviceId?.let { put("hubbleDeviceId", it) }
        put("resolvedBleDeviceId", resolvedBleDeviceId)
        putJsonObject("device") {
            put("deviceId", result.device.deviceId)
            result.device.serialNumber?.let { put("serialNumber", it) }
            result.device.batteryLevel?.let { put("batteryLevel", it) }
            result.device.firmwareVersion?.let { put("firmwareVersion", it) }
        }
    }
}.toString()

/**
 * This is the only success builder with no resolvedBleDeviceId. Its device object also includes
 * "rfidTid", which the Hubble setup device object does not.
 */
internal fun managedFlowSuccessTransferJson(tr: TransferResult): String = buildJsonObject {
    put("status", "SUCCESS")
    put("operation", "TRANSFER")
    putJsonObject("data") {
        put("bleWriteSuccess", tr.bleWriteSuccess)
        put("attachmentSuccess", tr.attachmentSuccess)
        put("pendingRetry", tr.pendingRetry)
        putJsonObject("device") {
            put("deviceId", tr.device.deviceId)
            tr.device.serialNumber?.let { put("serialNumber", it) }
            tr.device.batteryLevel?.let { put("batteryLevel", it) }
            tr.device.firmwareVersion?.let { put("firmwareVersion", it) }
            tr.device.rfidTid?.let { put("rfidTid", it) }
        }
    }
}.toString()

/**
 * A cancelled result has only "status" and "message", with no "code", "operation" or "data".
 */
internal fun managedFlowCancelledJson(message: String = "cancelled"): String =
    buildJsonObject {
        put("status", "CANCELLED")
        put("message", message)
    }.toString()
