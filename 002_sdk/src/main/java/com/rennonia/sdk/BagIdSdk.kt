package com.rennonia.sdk

import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.bagidEbt.IBagIdBleTag
import com.rennonia.sdk.ble.bagidEbt.domain.EbtBleDeviceState
import com.rennonia.sdk.host.BagIdHostListener
import com.rennonia.sdk.host.BagIdTokenProvider
import com.rennonia.sdk.model.DeviceModel
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.BagIdState
import com.rennonia.sdk.models.ticket.EbtTicket
import com.rennonia.sdk.network.repository.NetworkRepositories
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

object BagIdSdk {
    /**
     * SupervisorJob keeps one failed collector from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var config: BagIdConfig? = null

    @Volatile
    private var hostTokenProvider: BagIdTokenProvider? = null

    /**
     * Lazy, so the process-wide tag is fetched on first use.
     */
    private val bleSdk: IBagIdBleTag by lazy {
        BagIdBleHost.getProcessWideBleTag()
    }

    private val initMutex = Mutex()

    private var networkRepositories: NetworkRepositories? = null

    internal val hostListeners = MutableStateFlow<Set<BagIdHostListener>>(emptySet())

    internal val _state = MutableStateFlow(BagIdState(false, false, null, null, null, null))

    val state: StateFlow<BagIdState> = _state.asStateFlow()

    val ebtBleDeviceState: StateFlow<EbtBleDeviceState>
        get() = bleSdk.state

    fun scanForEbtTags(): Flow<BagIdScanEvent> = bleSdk.scan()

    fun scanForEbtTags(deviceId: String): Flow<BagIdScanEvent> = bleSdk.scan(deviceId)

    suspend fun connectEbt(deviceId: String): Result<Unit> {
        emitAnalytics("ebt_connect_requested", deviceId.trim())
        BagIdBleHost.lookupDiscoveredPeer(deviceId.trim())?.device?.let { notifyDiscoveredModel(it) }
        val firstAttempt = bleSdk.connect(deviceId.trim())
        // A scan-cache miss falls back to scanning before connecting again
        val result = firstAttempt.exceptionOrNull()?.let {
            // Any other failure keeps the first attempt's result.
            if (isScanCacheMiss(it)) connectEbtAfterScanFallback(deviceId.trim()) else null
        } ?: firstAttempt
        emitAnalytics(
            if (result.isSuccess) "ebt_connect_succeeded" else "ebt_connect_failed",
            result.exceptionOrNull()?.message
        )
        // The status sync is scheduled only on success, after the merged connection is awaited.
        if (result.isSuccess) {
            waitForMergedEbtConnection(deviceId.trim())
            scheduleConnectedStatusSync()
        }
        return result
    }

    suspend fun disconnectEbt(): Result<Unit> {
        emitAnalytics("ebt_disconnect_requested", null)
        return bleSdk.disconnect().also { result ->
            emitAnalytics(
                if (result.isSuccess) "ebt_disconnect_succeeded" else "ebt_disconnect_failed",
                result.exceptionOrNull()?.message
            )
        }
    }

    suspend fun writeEbtTicket(
        ticket: EbtTicket,
        transferLogLabel: String? = null,
    ): Result<Unit> =
        bleSdk.writeTicket(ticket, transferLogLabel).also { result ->
            if (result.isSuccess) scheduleConnectedStatusSync(status = DeviceModel.DisplayStatus.TAG)
        }

    suspend fun clearEbtDisplay(): Result<Unit> =
        bleSdk.blankDisplay().also { result ->
            if (result.isSuccess) scheduleConnectedStatusSync(status = DeviceModel.DisplayStatus.NONE)
        }

    /**
     * This block sits below every property on purpose: object initializers run top to bottom, so
     * moving it earlier would launch collectors before scope and _state exist.
     */
    init {
        // Mirror BLE tag state into the facade state
        scope.launch {
            bleSdk.state.collect { mergeBleIntoFacadeState(it) }
        }
        // Forward facade state changes to the registered host listeners
        scope.launch {
            // The listener set is read on each emission, so listeners added later get only later
            // states; StateFlow skips equal states and may skip intermediate ones.
            state.collect { newState -> hostListeners.value.forEach { it.onStateChanged(newState) } }
        }
    }
}
