package com.rennonia.sdk.ble.discovery

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes EBT scan sessions so only one discovery flow runs at a time.
 */
internal object EbtBleScanSessionCoordinator {
    private val mutex = Mutex()
    private var active = false

    suspend fun tryBeginScanSession(registry: EbtBleDiscoveredPeersRegistry): Boolean =
        mutex.withLock {
            // While a session runs, callers get false and its peers stay intact.
            if (active) {
                return@withLock false
            }
            active = true
            registry.clear()
            true
        }

    /**
     * Peers are kept; the next successful begin clears them.
     */
    suspend fun endScanSession() {
        mutex.withLock {
            active = false
        }
    }
}
