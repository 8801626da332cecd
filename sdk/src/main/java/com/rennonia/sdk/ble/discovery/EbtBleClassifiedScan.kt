/*
 * Turns a flow of classified advertisements into scan events: it claims the single scan session,
 * checks scan preconditions, then collects advertisements and reports a device only when the
 * registry records it as new or improved. Busy sessions, failed preconditions and collection
 * errors each end the flow with one ScanError instead of an exception.
 */
package com.rennonia.sdk.ble.discovery

import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Maps classified advertisements to [BagIdScanEvent]s through a shared
 * [EbtBleDiscoveredPeersRegistry], applying [filter] to each discovered device. Only one scan
 * session may run at a time, guarded by [EbtBleScanSessionCoordinator]; the session is always
 * released when the flow completes, fails or is cancelled.
 */
fun classifiedAdvertisementsToScanEvents(
    classifiedAdvertisements: Flow<EbtBleClassifiedAdvertisement>,
    peersRegistry: EbtBleDiscoveredPeersRegistry,
    filter: (DiscoveredEbtBleDevice) -> Boolean,
    napierTag: String = "EBT_BLE_CLASSIFIED_SCAN",
): Flow<BagIdScanEvent> =
    flow {
        // This check sits outside the try, so a rejected caller never reaches the finally and
        // cannot end a session that another collector still holds.
        if (!EbtBleScanSessionCoordinator.tryBeginScanSession(peersRegistry)) {
            emit(BagIdScanEvent.ScanError("A scan is already in progress. Cancel the previous scan first."))
            return@flow
        }
        try {
            // Runs after the session is claimed, so a failed precondition still releases the
            // session through the finally.
            val preconditionError = ebtBleScanPreconditionErrorOrNull()
            if (preconditionError != null) {
                emit(BagIdScanEvent.ScanError(preconditionError))
            } else {
                classifiedAdvertisements
                    .collect { classified ->
                        val device = classified.device
                        // Rejected devices return before reaching the registry, so they are never
                        // stored in peersRegistry.
                        if (!filter(device)) return@collect
                        val peer = EbtBleDiscoveredPeer(device = device, advertisement = classified.advertisement)
                        // The registry decides whether to emit. A repeated sighting that yields
                        // Unchanged emits nothing, and for Added and Improved the emitted device
                        // comes from the registry's peer, not from this advertisement.
                        when (val update = peersRegistry.putOrMerge(peer)) {
                            is EbtBlePeerRegistryUpdate.Added ->
                                emit(BagIdScanEvent.DeviceFound(update.peer.device))
                            is EbtBlePeerRegistryUpdate.Improved ->
                                emit(BagIdScanEvent.DeviceFound(update.peer.device))
                            EbtBlePeerRegistryUpdate.Unchanged -> Unit
                        }
                    }
            }
        } catch (e: CancellationException) {
            // Do NOT map flow cancellation to ScanError.
            throw e
        } catch (e: Exception) {
            Napier.e("Classified EBT BLE scan error: ${e.message}", e, napierTag)
            // The error is emitted and the flow then completes normally. A null message becomes
            // the fallback text.
            emit(BagIdScanEvent.ScanError(e.message ?: "Unknown scan error"))
        } finally {
            EbtBleScanSessionCoordinator.endScanSession()
        }
    }
