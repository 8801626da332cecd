package com.rennonia.sdk.ble.bagidEbt

import io.github.aakira.napier.Napier
import kotlin.random.Random

private const val TAG = "BLE_AUTH_MOCK"

/**
 * Holds the device nonce used for the backend authorize call.
 *
 * [recordDeviceNonceFromSec] stores the nonce reported by the firmware; [recordMockNonceAfterConnect]
 * synthesizes one when no such nonce is available.
 */
object BleAuthHandshakeMock {

    @Volatile
    var lastDeviceNonce: String? = null
        private set

    fun recordDeviceNonceFromSec(lowercaseHex64: String) {
        lastDeviceNonce = lowercaseHex64
        Napier.i(
            "BLE SEC: backend-facing nonce (${lowercaseHex64.length} hex chars)",
            tag = TAG,
        )
    }

    /**
     * Generates 64 random lowercase hex characters and stores them as the device nonce.
     */
    fun recordMockNonceAfterConnect() {
        val chars = "0123456789abcdef"
        val sb = StringBuilder()
        repeat(64) {
            sb.append(chars[Random.nextInt(16)])
        }
        val nonce = sb.toString()
        lastDeviceNonce = nonce
        Napier.w(
            "BLE 2.0: synthesized ${nonce.length}-char hex nonce for authorize (no SEC nonce on this stack).",
            tag = TAG,
        )
    }

    fun clear() {
        lastDeviceNonce = null
    }
}
