/*
 * Adapts an IBagIdBleTag to EbtBleExtras by forwarding nametag sends and returning the tag's
 * Result unchanged.
 */
package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.IBagIdBleTag

/** Delegates to [IBagIdBleTag.sendNametag]. */
internal class EbtBleExtrasImpl(
    private val tag: IBagIdBleTag
) : EbtBleExtras {
    override suspend fun sendNametag(header: String, imageBytes: ByteArray): Result<Unit> =
        tag.sendNametag(header, imageBytes)
}
