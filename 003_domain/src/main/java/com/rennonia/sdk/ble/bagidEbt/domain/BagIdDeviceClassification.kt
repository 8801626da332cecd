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
 * GO is fromName's fallback when nothing matches, so only GO gets replaced; a 2FM or 2ST model is
 * never changed.
 */
private fun shouldUpgradeBagIdModel(current: BagIdDeviceType, inferred: BagIdDeviceType): Boolean {
    return current == BagIdDeviceType.BAGID_GO && inferred != BagIdDeviceType.BAGID_GO
}

/**
 * A blank name or id keeps the earlier value; signal keeps the strongest reading.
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
