package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.domain.ConnectedEbtDevice
import com.rennonia.sdk.ble.bagidEbt.domain.EbtBleDeviceState
import com.rennonia.sdk.host.BagIdHostListener
import com.rennonia.sdk.mappers.toStatusSyncDeviceModel
import com.rennonia.sdk.model.DeviceModel
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.BagIdState
import com.rennonia.sdk.models.CustodyHints
import com.rennonia.sdk.network.repository.NetworkRepositories
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

object BagIdSdk {

    /**
     * SupervisorJob keeps one failed sync from cancelling the other launched syncs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var config: BagIdConfig? = null

    private var networkRepositories: NetworkRepositories? = null

    private val hostListeners = MutableStateFlow<Set<BagIdHostListener>>(emptySet())

    private val _state = MutableStateFlow(BagIdState(false, false, null, null, null, null))

    // ── Internal helpers ─────────────────────────────────────────────────────

    private suspend fun awaitConnectedAfterAuthorize(deviceId: String): ConnectedEbtDevice? {
        val snap = getBleSdk().state.value
        // Ids are compared trimmed, so padding on either side still counts as a match; an already
        // connected device skips connect() and only waits for the merged connection.
        if (snap.connectedDevice?.deviceId?.trim() == deviceId.trim()) {
            val merged = waitForMergedEbtConnection(deviceId)
            return if (merged) getBleSdk().state.value.connectedDevice else null
        }
        val ble = getBleSdk()
        val connectResult = ble.connect(deviceId)
        // A failed connect returns null right away without waiting for a merged connection.
        if (connectResult.isFailure) return null
        val merged = waitForMergedEbtConnection(deviceId)
        return if (merged) getBleSdk().state.value.connectedDevice else null
    }


    private fun ensureConfigured() {
        // Throws IllegalStateException when configure() has not run.
        check(config != null) { "BagIdSdk.configure() must be called before using the SDK." }
    }

    /**
     * Schedules a backend status sync for the currently connected tag, if there is one.
     */
    private fun scheduleConnectedStatusSync(
        backendDeviceGuid: String? = null,
        displayStatus: DeviceModel.DisplayStatus? = null,
    ) {
        val connected = getBleSdk().state.value.connectedDevice
        if (connected != null) {
            scheduleDeviceStatusSync(connected, backendDeviceGuid, displayStatus)
        }
    }

    internal fun scheduleDeviceStatusSync(
        connected: ConnectedEbtDevice,
        backendDeviceGuid: String? = null,
        displayStatus: DeviceModel.DisplayStatus? = null,
    ) {
        // Before the SDK is initialized, the sync is logged and dropped rather than thrown.
        val repos = networkRepositories ?: run {
            Napier.w("device status sync skipped: SDK not initialized", tag = "BagIdSdk")
            return
        }
        val device = connected.toStatusSyncDeviceModel(backendDeviceGuid, displayStatus)
        // Identity falls back from guid to uniqueID to mac, and to "?" when all three are null.
        val identity = device.guid ?: device.uniqueID ?: device.mac ?: "?"
        scope.launch {
            deviceStatusSyncTask(repos, device, identity)
        }
    }

    private fun mergeBleIntoFacadeState(deviceState: EbtBleDeviceState) {
        // Host listeners see the raw BLE state before the facade state is updated.
        hostListeners.value.forEach { it.onEbtBleDeviceStateChanged(deviceState) }
        // identifiedEbtTagIdentity keeps the previous value when no device is connected, so the
        // last identified tag outlives a disconnect, while deviceInfo and lastError are replaced
        // every time.
        _state.update { prev ->
            prev.copy(
                deviceInfo = deviceState.connectedDevice?.toFacadeDeviceInfo(),
                lastError = deviceState.lastError,
                identifiedEbtTagIdentity = deviceState.connectedDevice
                    ?.identity
                    ?: prev.identifiedEbtTagIdentity,
            )
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // INTERNAL TYPES
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Outcome of a login refresh: either authenticated, or continue to the federated path.
     */
    private enum class RefreshLoginOutcome {
        Authenticated,
        ContinueToFederated,
    }

    /**
     * Transfer flow variant: the default BagID path or another vendor's path.
     */
    private enum class TransferPath { BAGID_DEFAULT, OTHER_VENDOR }

    /**
     * Outcome of one custody-proof step: completed, retry with new hints, or failed.
     */
    private sealed interface CustodyProofStep {
        data class Retry(val hints: CustodyHints, val lastError: String) : CustodyProofStep
        data object Completed : CustodyProofStep
        data class Failed(val error: Throwable) : CustodyProofStep
    }
}
