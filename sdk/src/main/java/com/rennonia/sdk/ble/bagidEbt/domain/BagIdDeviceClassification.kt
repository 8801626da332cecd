/*
 * Refines a BagID tag identity from its advertised names and merges fresh scan data into a
 * discovered device. Names are classified by BagIdDeviceType.fromName, and shouldUpgradeBagIdModel
 * only lets a model move up.
 */
package com.rennonia.sdk.ble.bagidEbt.domain

import com.rennonia.sdk.ble.domain.EbtTagIdentity

internal fun EbtTagIdentity.withUpgradedBagIdModel(
    vararg names: String?,
): EbtTagIdentity {
    val inferred = BagIdDeviceType.fromName(*names)
    return when (this) {
        is EbtTagIdentity.BagId -> if (shouldUpgradeBagIdModel(model, inferred)) copy(model = inferred) else this
        is EbtTagIdentity.BagIdBleV21 -> if (shouldUpgradeBagIdModel(model, inferred)) copy(model = inferred) else this
        else -> this
    }
}

/**
 * Only GO to 2FM, GO to 2ST and 2FM to 2ST return true, so a weaker name seen later never
 * downgrades. For example, current 2ST with inferred 2FM stays 2ST.
 */
private fun shouldUpgradeBagIdModel(current: BagIdDeviceType, inferred: BagIdDeviceType): Boolean = when {
    inferred == current -> false
    // fromName falls back to BAGID_GO when no name matches, so a GO result gives no evidence of a
    // model.
    inferred == BagIdDeviceType.BAGID_GO -> false
    current == BagIdDeviceType.BAGID_2FM && inferred == BagIdDeviceType.BAGID_2ST -> true
    current == BagIdDeviceType.BAGID_GO -> true
    else -> false
}

/**
 * Blank names or ids keep the stored value, and signal strength keeps the strongest reading, so
 * -70 then -85 stays -70.
 */
internal fun DiscoveredEbtBleDevice.withUpgradedIdentity(
    identity: EbtTagIdentity,
    advertisedLocalName: String?,
    signalStrength: Int,
    advertisedUniqueId: String? = null,
): DiscoveredEbtBleDevice = copy(
    identity = identity,
    advertisedLocalName = advertisedLocalName?.trim()?.takeIf { it.isNotEmpty() } ?: this.advertisedLocalName,
    signalStrength = maxOf(this.signalStrength, signalStrength),
    advertisedUniqueId = advertisedUniqueId?.trim()?.takeIf { it.isNotEmpty() } ?: this.advertisedUniqueId,
)
