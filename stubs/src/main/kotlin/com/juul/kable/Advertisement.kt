// Stand-in for Kable's com.juul.kable.Advertisement (one BLE scan result); the stand-in scanner makes them.
package com.juul.kable

import kotlin.uuid.Uuid

/** Platform id of a peripheral (on Android its MAC address). */
public typealias Identifier = String

/** Manufacturer specific data of an advertisement: Bluetooth company [code] and the bytes that follow it. */
public class ManufacturerData(
    public val code: Int,
    public val data: ByteArray,
)

public interface Advertisement {
    /** Local name from the advertisement or scan response. */
    public val name: String?

    /** Name of the device as the platform knows it. */
    public val peripheralName: String?
    public val identifier: Identifier
    public val rssi: Int
    public val uuids: List<Uuid>

    /** First manufacturer data in the advertisement, or null. */
    public val manufacturerData: ManufacturerData?

    /** Manufacturer data for [companyIdentifierCode], or null. */
    public fun manufacturerData(companyIdentifierCode: Int): ByteArray?
}
