package com.rennonia.sdk.ble.bagidEbt.domain

import com.rennonia.sdk.ble.domain.EbtTagIdentity

fun EbtTagIdentity.withUpgradedBagIdModel(vararg names: String): EbtTagIdentity {
    val inferredModel = BagIdDeviceType.fromName(*names)
    return when (this) {
        is EbtTagIdentity.BagId -> if (shouldUpgradeBagIdModel(model, inferredModel)) copy(model = inferredModel) else this
        is EbtTagIdentity.BagIdBleV21 -> if (shouldUpgradeBagIdModel(model, inferredModel)) copy(model = inferredModel) else this
        else -> this
    }
}

/**
 * Upgrades only move away from GO, or from 2FM to 2ST. An inferred GO never replaces anything,
 * since fromName returns GO when no name matches.
 */
private fun shouldUpgradeBagIdModel(current: BagIdDeviceType, inferred: BagIdDeviceType): Boolean = when {
    inferred == current -> false
    inferred == BagIdDeviceType.BAGID_GO -> false
    current == BagIdDeviceType.BAGID_2FM && inferred == BagIdDeviceType.BAGID_2ST -> true
    current == BagIdDeviceType.BAGID_GO -> true
    else -> false
}

fun DiscoveredEbtBleDevice.withUpgradedIdentity(
    identity: EbtTagIdentity,
    advertisedLocalName: String?,
    signalStrength: Int,
    advertisedUniqueId: String? = null,
): DiscoveredEbtBleDevice {
    // Blank or whitespace-only names keep the earlier value, and signal strength keeps the
    // strongest reading seen.
    val mergedLocalName = advertisedLocalName?.trim()?.takeIf { it.isNotEmpty() } ?: this.advertisedLocalName
    return copy(
        identity = identity,
        signalStrength = maxOf(this.signalStrength, signalStrength),
        advertisedLocalName = mergedLocalName,
        advertisedUniqueId = advertisedUniqueId?.trim()?.takeIf { it.isNotEmpty() } ?: this.advertisedUniqueId,
    )
}
