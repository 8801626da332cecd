/*
 * Keeps discovered BLE peers in one map and runs every read and write of it inside a single
 * coroutine mutex. putOrMerge is the write path. A new trimmed id is stored as is. A repeat id is
 * merged with the stored peer and replaced only when identity, local name or unique id changed,
 * with the result reported as an EbtBlePeerRegistryUpdate. get, remove and snapshotCachedIds work
 * on the same trimmed keys.
 */
package com.rennonia.sdk.ble.discovery

import com.rennonia.sdk.ble.bagidEbt.domain.withUpgradedBagIdModel
import com.rennonia.sdk.ble.bagidEbt.domain.withUpgradedIdentity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Thread-safe registry of discovered BLE peers keyed by the trimmed device id.
 *
 * Entries are removed only explicitly via [remove] or [clear].
 */
class EbtBleDiscoveredPeersRegistry {

    private val mutex = Mutex()
    /**
     * Keys keep their case, so putOrMerge stores "AB" and "ab" as separate entries.
     */
    private val peers = mutableMapOf<String, EbtBleDiscoveredPeer>()

    /**
     * The keys are copied while the lock is held, so callers can iterate the list while other
     * calls change the map.
     */
    suspend fun snapshotCachedIds(): List<String> = mutex.withLock {
        peers.keys.toList()
    }

    /** Clears all cached peers. */
    suspend fun clear() {
        mutex.withLock { peers.clear() }
    }

    suspend fun get(deviceId: String): EbtBleDiscoveredPeer? {
        val id = deviceId.trim()
        return mutex.withLock {
            // An exact match is tried first. Otherwise the first key that is equal ignoring case
            // wins, in insertion order. For example, " ab:cd " finds a stored "AB:CD".
            peers[id] ?: peers.entries.firstOrNull { it.key.equals(id, ignoreCase = true) }?.value
        }
    }

    suspend fun putOrMerge(peer: EbtBleDiscoveredPeer): EbtBlePeerRegistryUpdate {
        val deviceId = peer.device.deviceId.trim()
        return mutex.withLock {
            val existing = peers[deviceId]
            when {
                existing == null -> {
                    peers[deviceId] = peer
                    EbtBlePeerRegistryUpdate.Added(peer)
                }
                else -> {
                    // Names from both advertisements plus both stored local names, which may be
                    // null, are fed to withUpgradedBagIdModel.
                    val mergedNames = collectAdvertisementNames(existing.advertisement, peer.advertisement) +
                        arrayOf(
                            existing.device.advertisedLocalName,
                            peer.device.advertisedLocalName,
                        )
                    val mergedIdentity = existing.device.identity.withUpgradedBagIdModel(*mergedNames)
                    // First non-blank name wins: stored names before advertisement-derived ones.
                    val mergedLocalName = listOfNotNull(
                        existing.device.advertisedLocalName?.trim()?.takeIf { it.isNotEmpty() },
                        peer.device.advertisedLocalName?.trim()?.takeIf { it.isNotEmpty() },
                        peer.advertisement.bestLocalName().takeIf { it.isNotEmpty() },
                        existing.advertisement.bestLocalName().takeIf { it.isNotEmpty() },
                    ).firstOrNull()
                    // Signal strength and unique id come from the newer peer.
                    val upgradedDevice = existing.device.withUpgradedIdentity(
                        identity = mergedIdentity,
                        advertisedLocalName = mergedLocalName,
                        signalStrength = peer.device.signalStrength,
                        advertisedUniqueId = peer.device.advertisedUniqueId,
                    )
                    // Signal strength is not compared, so an RSSI-only change returns Unchanged
                    // and keeps the stored advertisement.
                    val identityImproved = upgradedDevice.identity != existing.device.identity
                    val localNameImproved = upgradedDevice.advertisedLocalName != existing.device.advertisedLocalName
                    val uniqueIdImproved = upgradedDevice.advertisedUniqueId != existing.device.advertisedUniqueId
                    when {
                        identityImproved || localNameImproved || uniqueIdImproved -> {
                            val newPeer = EbtBleDiscoveredPeer(
                                device = upgradedDevice,
                                advertisement = peer.advertisement,
                            )
                            peers[deviceId] = newPeer
                            EbtBlePeerRegistryUpdate.Improved(newPeer)
                        }
                        else -> EbtBlePeerRegistryUpdate.Unchanged
                    }
                }
            }
        }
    }

    /** Removes the peer stored under the trimmed device id. */
    suspend fun remove(deviceId: String) {
        val id = deviceId.trim()
        // Only the exact trimmed key is removed, with no case-insensitive fallback as in get.
        mutex.withLock { peers.remove(id) }
    }
}
