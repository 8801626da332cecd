// Stand-in for Kable's com.juul.kable.Characteristic, characteristicOf and WriteType (GATT addressing).
package com.juul.kable

import kotlin.uuid.Uuid

public interface Characteristic {
    public val serviceUuid: Uuid
    public val characteristicUuid: Uuid
}

/** A characteristic named by its service and characteristic UUIDs, resolved on use. */
public data class LazyCharacteristic(
    override val serviceUuid: Uuid,
    override val characteristicUuid: Uuid,
) : Characteristic

public fun characteristicOf(service: Uuid, characteristic: Uuid): Characteristic =
    LazyCharacteristic(service, characteristic)

public enum class WriteType { WithResponse, WithoutResponse }
