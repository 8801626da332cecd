/*
 * Maps device types, identities and discovered or connected devices to plain strings. Both device
 * model extensions go through the identity mapping, so they share one fallback.
 */
@file:JvmName("BagIdRnInteropKt")

package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.ConnectedEbtDevice
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.ble.domain.bagIdModelOrNull

fun BagIdDeviceType.toRnBagIdModelString(): String =
    when (this) {
        BagIdDeviceType.BAGID_2ST -> "bagid_2_st"
        BagIdDeviceType.BAGID_2FM -> "bagid_2"
        BagIdDeviceType.BAGID_GO -> "bagid_go"
    }

/**
 * An identity without a BagIdDeviceType also yields "bagid_go", the same string BAGID_GO gives.
 */
fun EbtTagIdentity.toRnBagIdModelString(): String =
    bagIdModelOrNull()?.toRnBagIdModelString() ?: "bagid_go"

fun DiscoveredEbtBleDevice.rnBagIdModelString(): String = identity.toRnBagIdModelString()

/**
 * A null or blank name falls back to displayLabel(), and "  Tag 1 " becomes "Tag 1".
 */
fun DiscoveredEbtBleDevice.rnAdvertisedLocalName(): String =
    advertisedLocalName?.trim()?.takeIf { it.isNotEmpty() } ?: displayLabel()

/**
 * Null becomes an empty string.
 */
fun DiscoveredEbtBleDevice.rnAdvertisedUniqueId(): String =
    advertisedUniqueId?.trim() ?: ""

fun ConnectedEbtDevice.rnBagIdModelString(): String = identity.toRnBagIdModelString()
