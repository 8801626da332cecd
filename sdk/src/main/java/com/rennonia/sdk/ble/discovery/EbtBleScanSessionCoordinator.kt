package com.rennonia.sdk.ble.discovery

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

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
        // Called from the finally of a cancelled scan too: a contended lock must not give up there.
        withContext(NonCancellable) {
            mutex.withLock {
                active = false
            }
        }
    }
}
