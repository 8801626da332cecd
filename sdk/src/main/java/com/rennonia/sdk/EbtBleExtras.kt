package com.rennonia.sdk

/**
 * Nametag BLE push API.
 */
interface EbtBleExtras {
    /**
     * Failures come back in the Result instead of being thrown.
     */
    suspend fun sendNametag(header: String, imageBytes: ByteArray): Result<Unit>
}
