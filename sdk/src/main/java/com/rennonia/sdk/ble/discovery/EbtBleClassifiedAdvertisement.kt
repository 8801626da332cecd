package com.rennonia.sdk.ble.discovery

import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.juul.kable.Advertisement

/** Raw scan result plus classification used by [AllSupportedEbtBleAdvertisementScanner.classifiedAdvertisements]. */
data class EbtBleClassifiedAdvertisement(
    val advertisement: Advertisement,
    val device: DiscoveredEbtBleDevice,
)
