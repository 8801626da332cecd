/*
 * Converts readings from a connected EBT tag into backend DeviceModel payloads for device
 * attachment and for status sync. Attachment requires a BagID-class identity and sends the wider
 * field set. Status sync first passes guid, unique ID and MAC through resolveStatusSyncIdentity.
 * That resolver trims values and drops blank ones. When no explicit guid is given, it moves a
 * unique ID shaped like a 36-character, four-hyphen GUID into the guid slot. BagID models map to
 * the backend enum and to a tracking method through exhaustive when expressions.
 */
@file:JvmName("EbtDeviceMapperKt")

package com.rennonia.sdk.mappers

import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.ConnectedEbtDevice
import com.rennonia.sdk.ble.discovery.normalizeBagIdFicrHex
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.ble.domain.bagIdModelOrNull
import com.rennonia.sdk.model.BagIDModelEnum
import com.rennonia.sdk.model.DeviceModel

/**
 * Maps a [ConnectedEbtDevice] to the backend [DeviceModel] shape. BagID-class only: other vendors
 * fail with an [IllegalStateException].
 */
fun ConnectedEbtDevice.toDeviceModel(): DeviceModel {
    // Throws IllegalStateException for OtherVendor identities before any field is read, because
    // bagIdModelOrNull returns null for them.
    val deviceType = identity.bagIdModelOrNull()
        ?: error("Device attachment API expects a BagID-class tag for bagIDModel; got identity=$identity")
    return DeviceModel(
        mac = deviceId,
        bagIDModel = deviceType.toBagIDModelEnum(),
        batteryPercentage = batteryLevel,
        firmwareVersion = firmwareVersion?.toString(),
        serialNumber = serialNumber,
        uniqueID = normalizeBagIdFicrHex(advertisedUniqueId),
        hubbleDeviceId = hubbleDeviceId,
        rfidTid = rfidTid
    )
}

private fun looksLikeBackendDeviceGuid(value: String?): Boolean {
    val trimmed = value?.trim().orEmpty()
    // This checks shape only: length 36 with exactly four hyphens, as in
    // "123e4567-e89b-12d3-a456-426614174000"; the other characters are not checked as hex.
    return trimmed.length == 36 && trimmed.count { it == '-' } == 4
}

internal fun statusSyncDeviceModel(
    uniqueID: String?,
    mac: String?,
    guid: String? = null
): DeviceModel {
    // The destructuring order is uniqueId, guid, mac, which matches the Triple built by
    // resolveStatusSyncIdentity rather than the parameter order.
    val (resolvedUniqueId, resolvedGuid, resolvedMac) = resolveStatusSyncIdentity(uniqueID, mac, guid)
    return DeviceModel(
        guid = resolvedGuid,
        mac = resolvedMac,
        uniqueID = resolvedUniqueId
    )
}

/**
 * Live BLE readings for a status sync: guid, mac, battery, firmware, FICR unique ID, tracking method
 * derived from the tag identity, and the given [displayStatus]. No serial number is sent.
 */
fun ConnectedEbtDevice.toStatusSyncDeviceModel(
    backendDeviceGuid: String? = null,
    displayStatus: DeviceModel.DisplayStatus? = null,
): DeviceModel {
    val (resolvedUniqueId, resolvedGuid, resolvedMac) = resolveStatusSyncIdentity(
        uniqueID = normalizeBagIdFicrHex(advertisedUniqueId),
        mac = deviceId,
        guid = backendDeviceGuid
    )
    return DeviceModel(
        guid = resolvedGuid,
        mac = resolvedMac,
        batteryPercentage = batteryLevel,
        firmwareVersion = firmwareVersion?.toString(),
        uniqueID = resolvedUniqueId,
        trackingMethod = identity.toStatusSyncTrackingMethod(),
        displayStatus = displayStatus,
    )
}

/** Tracking method implied by the BagID model; null for BAGID_GO and non-BagID tags. */
internal fun EbtTagIdentity.toStatusSyncTrackingMethod(): DeviceModel.TrackingMethod? =
    when (bagIdModelOrNull()) {
        BagIdDeviceType.BAGID_2FM -> DeviceModel.TrackingMethod.FINDMY
        BagIdDeviceType.BAGID_2ST -> DeviceModel.TrackingMethod.SMARTTHINGS
        BagIdDeviceType.BAGID_GO, null -> null
    }

private fun resolveStatusSyncIdentity(
    uniqueID: String?,
    mac: String?,
    guid: String?
): Triple<String?, String?, String?> {
    val guidTrimmed = guid?.trim()?.takeIf { it.isNotEmpty() }
    val uniqueTrimmed = uniqueID?.trim()?.takeIf { it.isNotEmpty() }
    // An explicit non-blank guid wins; otherwise a GUID-shaped unique ID is used as the guid.
    val resolvedGuid = guidTrimmed ?: uniqueTrimmed?.takeIf { looksLikeBackendDeviceGuid(it) }
    // A GUID-shaped unique ID is dropped here even when an explicit guid won, so in that case it
    // is sent in neither field.
    val resolvedUniqueId = uniqueTrimmed?.takeIf { !looksLikeBackendDeviceGuid(it) }
    val resolvedMac = mac?.trim()?.takeIf { it.isNotEmpty() }
    return Triple(resolvedUniqueId, resolvedGuid, resolvedMac)
}

/**
 * The when is exhaustive over BagIdDeviceType, so adding a model breaks compilation until it is
 * mapped here.
 */
fun BagIdDeviceType.toBagIDModelEnum(): BagIDModelEnum =
    when (this) {
        BagIdDeviceType.BAGID_2FM -> BagIDModelEnum._2
        BagIdDeviceType.BAGID_2ST -> BagIDModelEnum._2_st
        BagIdDeviceType.BAGID_GO -> BagIDModelEnum.go
    }
