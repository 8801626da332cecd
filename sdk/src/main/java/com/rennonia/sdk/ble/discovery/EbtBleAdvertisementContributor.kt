package com.rennonia.sdk.ble.discovery

import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.juul.kable.Advertisement

import kotlin.uuid.Uuid

/**
 * Classification of raw [Advertisement] values returned by the scan.
 * Return null if this advertisement is not handled by this contributor type.
 */
interface EbtBleAdvertisementContributor {
    /** Service UUIDs advertised by this stack; used to build the scan filters. */
    val advertisedServiceUuids: List<Uuid>

    /**
     * Called for each filtered advertisement. Returning null lets the next contributor in the
     * scanner's list try.
     */
    fun classifyOrNull(advertisement: Advertisement): DiscoveredEbtBleDevice?
}
