package com.rennonia.sdk.ble.discovery

import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.juul.kable.Advertisement

/**
 * A discovered EBT device together with the advertisement it was seen in.
 */
data class EbtBleDiscoveredPeer(
    val device: DiscoveredEbtBleDevice,
    val advertisement: Advertisement,
)
