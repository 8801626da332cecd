/*
 * Describes a tag found in a scan, with signal strength and optional advertised fields.
 */
package com.rennonia.sdk.ble.bagidEbt.domain

import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.ble.domain.shortDisplayName

data class DiscoveredEbtBleDevice(
    val identity: EbtTagIdentity,
    val deviceId: String,
    val signalStrength: Int,
    val advertisedLocalName: String? = null,
    val advertisedUniqueId: String? = null
) {
    /**
     * The label comes from identity, never from the advertised name.
     */
    fun displayLabel(): String = identity.shortDisplayName()
}
