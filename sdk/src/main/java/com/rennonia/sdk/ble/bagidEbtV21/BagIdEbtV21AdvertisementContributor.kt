/*
 * Turns a scanned advertisement into a BagID v2.1 discovery record only when it lists the BagID
 * service. The tag model is resolved from the advertised name, the peripheral name and the best
 * local name.
 */
package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.ble.bagidEbtV21.communication.BleUuids
import com.rennonia.sdk.ble.discovery.bagIdAdvertisedUniqueIdHex
import com.rennonia.sdk.ble.discovery.bestLocalName
import com.rennonia.sdk.ble.discovery.EbtBleAdvertisementContributor
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.juul.kable.Advertisement

import kotlin.uuid.Uuid

/**
 * Bridges [BagIdDeviceType] model detection and BLE details for discovery.
 * Owns the v2.1 advertised service list and classifies [Advertisement]s carrying
 * the BagID service, including the BagID manufacturer unique ID when present.
 */
object BagIdEbtV21AdvertisementContributor : EbtBleAdvertisementContributor {

    /**
     * This holds the same UUID that classifyOrNull requires, so scan filtering and classification
     * agree.
     */
    override val advertisedServiceUuids: List<Uuid> = listOf(BleUuids.BAGID_SERVICE)

    override fun classifyOrNull(advertisement: Advertisement): DiscoveredEbtBleDevice? {
        if (advertisement.uuids.none { it == BleUuids.BAGID_SERVICE }) return null
        val localName = advertisement.bestLocalName()
        // An empty best local name is passed as null, not as an empty string, both here and for
        // advertisedLocalName below.
        val bagIdModel = BagIdDeviceType.fromName(
            advertisement.name,
            advertisement.peripheralName,
            localName.ifEmpty { null },
        )
        // The identifier's string form is trimmed of surrounding whitespace before it becomes
        // deviceId.
        val deviceIdNormalized = advertisement.identifier.toString().trim()
        val rssi = advertisement.rssi
        val identity = EbtTagIdentity.BagIdBleV21(bagIdModel)
        return DiscoveredEbtBleDevice(
            identity = identity,
            deviceId = deviceIdNormalized,
            signalStrength = rssi,
            advertisedLocalName = localName.ifEmpty { null },
            advertisedUniqueId = advertisement.bagIdAdvertisedUniqueIdHex(),
        )
    }
}
