/*
 * Extensions on EbtTagIdentity that give the BagID model when there is one and build a short
 * display label for each identity variant.
 */
@file:JvmName("EbtTagIdentityKt")

package com.rennonia.sdk.ble.domain

import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType

fun EbtTagIdentity.bagIdModelOrNull(): BagIdDeviceType? = when (this) {
    is EbtTagIdentity.BagId -> model
    is EbtTagIdentity.BagIdBleV21 -> model
    is EbtTagIdentity.OtherVendor -> null
}

/**
 * For a vendor tag, a blank or missing hint falls back to "Vendor".
 */
fun EbtTagIdentity.shortDisplayName(): String = when (this) {
    is EbtTagIdentity.BagId -> model.name
    is EbtTagIdentity.BagIdBleV21 -> "${model.name} (BLE 2.1)"
    is EbtTagIdentity.OtherVendor -> modelHint?.trim()?.takeIf { it.isNotEmpty() } ?: "Vendor"
}
