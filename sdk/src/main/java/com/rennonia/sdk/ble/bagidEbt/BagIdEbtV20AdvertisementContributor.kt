/*
 * Turns scan advertisements that list the BagID service UUID into discovered-device records. The
 * model comes from the advertised names, and the identifier, signal strength and unique id are
 * read from the same advertisement.
 */
package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.bagidEbt.communication.BleUuids
import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.ble.discovery.bestLocalName
import com.rennonia.sdk.ble.discovery.bagIdAdvertisedUniqueIdHex
import com.rennonia.sdk.ble.discovery.EbtBleAdvertisementContributor
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.juul.kable.Advertisement
import kotlin.uuid.Uuid

/** Classifies advertisements that carry [BleUuids.BAGID_SERVICE] as BagID devices. */
object BagIdEbtV20AdvertisementContributor : EbtBleAdvertisementContributor {
    override val advertisedServiceUuids: List<Uuid> = listOf(BleUuids.BAGID_SERVICE)

    override fun classifyOrNull(advertisement: Advertisement): DiscoveredEbtBleDevice? {
        // Any advertisement without the BagID service UUID yields null, so no device record is
        // built for it.
        if (advertisement.uuids.none { it == BleUuids.BAGID_SERVICE }) return null
        val adLocal = advertisement.bestLocalName()
        // An empty best local name is passed as null, so only real names take part in choosing the
        // model.
        val bagIdModel = BagIdDeviceType.fromName(
            advertisement.name,
            advertisement.peripheralName,
            adLocal.takeIf { it.isNotEmpty() },
        )
        // The device id is the identifier's string form with surrounding whitespace trimmed.
        return DiscoveredEbtBleDevice(
            identity = EbtTagIdentity.BagId(bagIdModel),
            deviceId = advertisement.identifier.toString().trim(),
            signalStrength = advertisement.rssi,
            advertisedLocalName = adLocal.takeIf { it.isNotEmpty() },
            advertisedUniqueId = advertisement.bagIdAdvertisedUniqueIdHex(),
        )
    }
}
