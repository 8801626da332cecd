package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.host.BagIdHostListener
import com.rennonia.sdk.host.BagIdTokenProvider
import com.rennonia.sdk.mappers.statusSyncDeviceModel
import com.rennonia.sdk.model.DeviceModel
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.BagIdState
import com.rennonia.sdk.models.BagIdTheme
import com.rennonia.sdk.models.EbtType
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.BagIdSdkSession
import com.rennonia.sdk.network.formatUserMessage
import com.rennonia.sdk.network.repository.NetworkRepositories
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object BagIdSdk {
    /**
     * The state starts with every field false or null. Changes go through update, which copies the
     * state atomically.
     */
    private val _state = MutableStateFlow(BagIdState(false, false, null, null, null, null))
    /**
     * Listeners are held as an immutable set, and update swaps it atomically, so concurrent add
     * and remove calls never lose an entry. Adding the same listener twice keeps only one entry.
     */
    private val hostListeners = MutableStateFlow<Set<BagIdHostListener>>(emptySet())

    // ---------------------------------------------------------------------------
    // Display mode — Tag vs NameTag
    // ---------------------------------------------------------------------------

    /**
     * Hides the ticket QR from the e-paper display (entering "nametag" mode), then
     * syncs a `NAMETAG` display-status change to the server.
     *
     * @return Success when the device acknowledged the BLE write.
     */
    suspend fun hideEbtTicketDisplay(): Result<Unit> {
        val result = getBleSdk().hideTicketDisplay()
        // The server sync runs only after the BLE write succeeded. A failed write is returned
        // unchanged with no sync, and the BLE result is returned whatever the sync later does.
        if (result.isSuccess) {
            // Sync the new display state (NAMETAG) to the server.
            scheduleConnectedStatusSync(status = DeviceModel.DisplayStatus.NAMETAG)
        }
        return result
    }

    /**
     * Restores the ticket QR on the e-paper display (exiting "nametag" mode), then
     * syncs a `TAG` display-status change to the server.
     *
     * @return Success when the device acknowledged the BLE write.
     */
    suspend fun restoreEbtTicketDisplay(): Result<Unit> {
        val result = getBleSdk().restoreTicketDisplay()
        // Same rule as hideEbtTicketDisplay: the TAG sync happens only after a successful BLE
        // write.
        if (result.isSuccess) {
            // Sync the restored display state (TAG) to the server.
            scheduleConnectedStatusSync(status = DeviceModel.DisplayStatus.TAG)
        }
        return result
    }

    /**
     * Reads the battery level of the EBT device.
     */
    suspend fun readEbtBattery(): Result<Int> = getBleSdk().readBattery()

    /**
     * Reads the device firmware version string.
     */
    suspend fun readEbtFirmware(): Result<String> = getBleSdk().readFirmware()

    /**
     * Reads the RFID TID of the EBT device.
     */
    suspend fun readEbtRfidTid(): Result<String> = getBleSdk().readRfidTid()


    // ---------------------------------------------------------------------------
    // Host integration
    // ---------------------------------------------------------------------------

    /**
     * Public entry point for device-status sync from host-owned flows.
     *
     * @param uniqueDeviceId Unique device id; blank is sent as absent.
     * @param deviceId Hardware device id; blank is sent as absent.
     * At least one of the two must not be blank.
     */
    suspend fun syncDeviceStatus(uniqueDeviceId: String, deviceId: String): Result<Unit> {
        ensureConfigured()
        // Without repositories this returns a failure instead of throwing.
        val repos = networkRepositories ?: return Result.failure(
            IllegalStateException("Call initialize() successfully before syncDeviceStatus().")
        )
        // Ids are trimmed, and blank ones become null so they are sent as absent. For example, "
        // " becomes null and " A1 " becomes "A1".
        val u = uniqueDeviceId.trim().takeIf { it.isNotEmpty() }
        val d = deviceId.trim().takeIf { it.isNotEmpty() }
        // Both ids blank fails here, before any network call is made.
        if (u == null && d == null) {
            return Result.failure(IllegalArgumentException("At least one of uniqueDeviceId or deviceId must not be blank."))
        }
        val statusModel = statusSyncDeviceModel(
            uniqueDeviceId = u,
            deviceId = d,
        )
        // Errors keep their cause, and the message comes from formatUserMessage.
        return when (val r = repos.deviceRepository.syncDeviceStatus(statusModel)) {
            is ApiResult.Success -> Result.success(Unit)
            is ApiResult.Error -> Result.failure(Exception(formatUserMessage(r), r.cause))
        }
    }

    /**
     * BLE hardware extras for the given EBT type.
     */
    fun ebtBleExtras(type: EbtType): EbtBleExtras {
        // This when is exhaustive, so adding an EbtType value forces a new branch here.
        return when (type) {
            EbtType.BagId -> EbtBleExtrasImpl(getBleSdk())
        }
    }

    /**
     * Emits an analytics event for the BLE-discovered device and stores its identity in the SDK state.
     */
    fun notifyDiscoveredModel(device: DiscoveredEbtBleDevice) {
        emitAnalytics("ebt_device_selected", device.deviceId)
        // Only the identity field changes. The rest of the state is kept by copy.
        _state.update { it.copy(identity = device.identity) }
    }

    /**
     * Registers a [BagIdHostListener] on the global SDK listener set.
     *
     * Remove it with [removeHostListener] when no longer needed.
     */
    fun addHostListener(listener: BagIdHostListener) {
        hostListeners.update { it + listener }
    }

    /**
     * Removes a previously registered [BagIdHostListener] from the global SDK listener set.
     */
    fun removeHostListener(listener: BagIdHostListener) {
        hostListeners.update { it - listener }
    }

    /**
     * Sets the app configuration (base URL, app key, theme).
     */
    fun configure(config: BagIdConfig) {
        this.config = config
        emitAnalytics("configure", config.apiBaseUrl)
        Napier.d("configure(apiBaseUrl=${config.apiBaseUrl})", tag = TAG)
    }

    /**
     * Installs the host-supplied token provider, or removes it when [provider] is null.
     */
    fun setHostTokenProvider(provider: BagIdTokenProvider?) {
        hostTokenProvider = provider
        Napier.d("setHostTokenProvider(installed=${provider != null})", tag = TAG)
    }

    /** Returns the theme configured via [configure], or null if [configure] has not been called. */
    fun getConfiguredTheme(): BagIdTheme? = config?.theme

    /**
     * Convenience configure — packs [apiBaseUrl] and [sourceAppKey] into a [BagIdConfig]
     * with default settings.
     */
    fun configure(
        apiBaseUrl: String,
        sourceAppKey: String,
    ) {
        configure(
            BagIdConfig(
                apiBaseUrl,
                sourceAppKey,
                { null },
            ),
        )
    }

    /**
     * Clears the in-memory [BagIdSdkSession] and the persisted SDK session.
     */
    fun wipePersistedSessionForSampleAppLaunch() {
        BagIdSdkSession.clear()
        clearPersistedSessionQuietly()
        Napier.w("Sample launch: wiped persisted SDK session (tokens + client cert chain)", tag = TAG)
    }

    private const val TAG = "BagIdSdk"

    /**
     * Volatile so that reads on other threads see the latest configure call.
     */
    @Volatile
    private var config: BagIdConfig? = null

    @Volatile
    private var hostTokenProvider: BagIdTokenProvider? = null

    /**
     * Stays null until initialize succeeds. syncDeviceStatus returns a failure while it is null.
     */
    private var networkRepositories: NetworkRepositories? = null
}
