/*
 * Exposes one process-wide facade that configures the SDK, authenticates with the backend and
 * drives BLE EBT tag operations, pairing each tag step with the backend call it depends on.
 * configure must run first. initialize then restores the secure session, tries a refresh-token
 * login, falls back to federated login and obtains a client certificate. Only after all of that
 * does it publish networkRepositories, which the backend operations require. Tag flows such as
 * transferTag, clearTag, readHubbleId, setupHubbleNetwork and sendNametagTag connect over BLE, run
 * custody and authorization checks, write to the tag and finish by scheduling a background device
 * status sync. BLE state is mirrored into _state, and state changes are forwarded to the
 * registered host listeners.
 */
package com.rennonia.sdk

import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.bagidEbt.BleAuthHandshakeMock
import com.rennonia.sdk.ble.bagidEbt.EbtAuthorizeNonce
import com.rennonia.sdk.ble.bagidEbt.IBagIdBleTag
import com.rennonia.sdk.ble.bagidEbt.domain.ConnectedEbtDevice
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.ble.bagidEbt.domain.EbtBleDeviceState
import com.rennonia.sdk.ble.bagidEbtV21.communication.HubbleWire
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.host.BagIdHostListener
import com.rennonia.sdk.host.BagIdTokenProvider
import com.rennonia.sdk.mappers.statusSyncDeviceModel
import com.rennonia.sdk.mappers.toCustodyHints
import com.rennonia.sdk.mappers.toDeviceModel
import com.rennonia.sdk.mappers.toAirlinePayloadDto
import com.rennonia.sdk.mappers.toEbtDisplayTicket
import com.rennonia.sdk.mappers.toFacadeJourney
import com.rennonia.sdk.mappers.toPassengerDto
import com.rennonia.sdk.mappers.toStatusSyncDeviceModel
import com.rennonia.sdk.model.AirlineBaggageCreateRequest
import com.rennonia.sdk.model.DeviceBaggageModel
import com.rennonia.sdk.model.DeviceModel
import com.rennonia.sdk.model.EbtAuthorizationRequest
import com.rennonia.sdk.model.EbtCustodyProofRequest
import com.rennonia.sdk.model.EbtLockLookupRequest
import com.rennonia.sdk.model.EbtUnlockRequest
import com.rennonia.sdk.model.FederatedLoginRequest
import com.rennonia.sdk.model.GenerateBagTagModel
import com.rennonia.sdk.model.JourneyAddWithBcbpRequest
import com.rennonia.sdk.model.JourneyFromAirlinePayloadRequest
import com.rennonia.sdk.model.JourneyResponse
import com.rennonia.sdk.model.LoginResponse
import com.rennonia.sdk.model.RefreshTokenRequest
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.BagIdSdkException
import com.rennonia.sdk.models.BagIdState
import com.rennonia.sdk.models.BagIdTheme
import com.rennonia.sdk.models.ClearResult
import com.rennonia.sdk.models.ClearTagRequest
import com.rennonia.sdk.models.CreateAirlineBaggageRequest
import com.rennonia.sdk.models.CreateBaggageTagRequest
import com.rennonia.sdk.models.CustodyHints
import com.rennonia.sdk.models.CustodyProofAttemptsExhaustedException
import com.rennonia.sdk.models.CustodyProofCancelledException
import com.rennonia.sdk.models.CustodyProofCollector
import com.rennonia.sdk.models.DeviceInfo
import com.rennonia.sdk.models.EbtType
import com.rennonia.sdk.models.HubbleSetupRequiredException
import com.rennonia.sdk.models.InitResult
import com.rennonia.sdk.models.Journey
import com.rennonia.sdk.models.LoadJourneyRequest
import com.rennonia.sdk.models.NAMETAG_IMAGE_BYTES
import com.rennonia.sdk.models.ReadHubbleIdRequest
import com.rennonia.sdk.models.SendNametagResult
import com.rennonia.sdk.models.SendNametagTagRequest
import com.rennonia.sdk.models.SetupHubbleNetworkRequest
import com.rennonia.sdk.models.SetupHubbleNetworkResult
import com.rennonia.sdk.models.TransferResult
import com.rennonia.sdk.models.TransferTagRequest
import com.rennonia.sdk.models.UnavailableReason
import com.rennonia.sdk.models.clampCustodyMaxAttempts
import com.rennonia.sdk.models.ticket.EbtTicket
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.BackendApiConfig
import com.rennonia.sdk.network.BagIdSdkSession
import com.rennonia.sdk.network.SessionStoreException
import com.rennonia.sdk.network.formatUserMessage
import com.rennonia.sdk.network.isUnauthorized
import com.rennonia.sdk.network.jwtExpired
import com.rennonia.sdk.network.repository.NetworkRepositories
import com.rennonia.sdk.network.repository.RepositoryFactory
import com.rennonia.sdk.ui.atomic.AtomicUi
import com.rennonia.sdk.ui.atomic.AtomicUiSnapshot
import com.rennonia.sdk.ui.initUnavailableUserMessage
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock

/**
 * Main entry point for the BagId SDK.
 *
 * Single entry point for the SDK: init/configure, connect inventory, API auth, and [transferTag].
 * This singleton must be initialized successfully before its operations can be used.
 * Initialization runs under initMutex; clearSession and the UI helpers do not take it.
 */
@Suppress("TooManyFunctions")
object BagIdSdk {
    /**
     * SupervisorJob keeps one failed collector, or one failed launched sync, from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private const val TAG = "BagIdSdk"

    /**
     * Volatile so that reads on other threads see the latest configure call, and a config written
     * on one thread is seen by recovery on another.
     */
    @Volatile
    private var config: BagIdConfig? = null

    /**
     * Read by loginWithFederated on each federated login, including logins started by session
     * recovery. A provider installed after initialize therefore still applies to later recoveries.
     */
    @Volatile
    private var hostTokenProvider: BagIdTokenProvider? = null

    /**
     * Resolved on first access. The init block collects bleSdk.state, so the process-wide tag is
     * fetched as soon as BagIdSdk itself is first used.
     */
    private val bleSdk: IBagIdBleTag by lazy {
        BagIdBleHost.getProcessWideBleTag()
    }

    /**
     * Serializes initialize with the session recoveries started by callWithSessionRetry, so two
     * coroutines never re-authenticate at the same time. A kotlinx Mutex is not reentrant: code
     * that already holds it must call recoverExpiredSessionLocked directly rather than going
     * through callWithSessionRetry.
     */
    private val initMutex = Mutex()

    /**
     * Stays null until initialize succeeds. syncDeviceStatus returns a failure while it is null.
     * Since this is an object, the value is shared by every caller in the process.
     */
    private var networkRepositories: NetworkRepositories? = null

    /**
     * Holds an immutable Set inside a StateFlow. update swaps in a new set atomically, so
     * concurrent add and remove calls do not lose each other, and adding the same listener twice
     * leaves one entry. Readers iterate a snapshot, so a listener removed during dispatch may
     * still get that one callback.
     */
    internal val hostListeners = MutableStateFlow<Set<BagIdHostListener>>(emptySet())

    /**
     * Starts unauthenticated, with no device and no error. It is internal so other SDK code can
     * write it; outside callers see only the read-only state below.
     */
    internal val _state = MutableStateFlow(BagIdState(false, false, null, null, null, null))

    val state: StateFlow<BagIdState> = _state.asStateFlow()

    /**
     * Raw BLE-layer state. state, by contrast, carries the facade view that
     * mergeBleIntoFacadeState builds from it.
     */
    val ebtBleDeviceState: StateFlow<EbtBleDeviceState>
        get() = bleSdk.state

    /**
     * Scan flows come straight from the BLE layer. connectEbt runs its own scan when the BLE layer
     * reports a scan-cache miss.
     */
    fun scanForEbtTags(): Flow<BagIdScanEvent> = bleSdk.scan()

    /**
     * Scan narrowed to one device id. The connect fallbacks below use it and stop at the first
     * matching DeviceFound event.
     */
    fun scanForEbtTags(deviceId: String): Flow<BagIdScanEvent> = bleSdk.scan(deviceId)

    /**
     * Connects to a tag chosen by the host. The id is trimmed before each use, and the scan cache
     * is consulted first so the tag's identity reaches state early. A successful connect is
     * followed by a wait for the merged connection and a background status sync.
     */
    suspend fun connectEbt(deviceId: String): Result<Unit> {
        emitAnalytics("ebt_connect_requested", deviceId.trim())
        // When the BLE host already knows this peer from a scan, its identity is stored before
        // connecting, so identifiedEbtTagIdentity is set even if the connect fails.
        BagIdBleHost.lookupDiscoveredPeer(deviceId.trim())?.device?.let { notifyDiscoveredModel(it) }
        val firstAttempt = bleSdk.connect(deviceId.trim())
        // A scan-cache miss falls back to scanning before connecting again
        val result = firstAttempt.exceptionOrNull()?.let {
            if (isScanCacheMiss(it)) connectEbtAfterScanFallback(deviceId.trim()) else null
        } ?: firstAttempt
        // The detail is the exception message on failure and null on success.
        emitAnalytics(
            if (result.isSuccess) "ebt_connect_succeeded" else "ebt_connect_failed",
            result.exceptionOrNull()?.message
        )
        // The wait (5 s by default) lets the BLE state report this id before the sync reads
        // connectedDevice. Success is returned whichever way the wait ends.
        if (result.isSuccess) {
            waitForMergedEbtConnection(deviceId.trim())
            scheduleConnectedStatusSync()
        }
        return result
    }

    /**
     * Analytics bracket the disconnect: one event before, then a succeeded or failed event
     * carrying the error message. No status sync is scheduled here.
     */
    suspend fun disconnectEbt(): Result<Unit> {
        emitAnalytics("ebt_disconnect_requested", null)
        return bleSdk.disconnect().also { result ->
            emitAnalytics(
                if (result.isSuccess) "ebt_disconnect_succeeded" else "ebt_disconnect_failed",
                result.exceptionOrNull()?.message
            )
        }
    }

    /**
     * On success, a status sync with display status TAG is launched in the background. The Result
     * is returned without waiting for that sync, and a failed sync is only logged.
     * transferLogLabel is passed to the BLE layer unchanged.
     */
    suspend fun writeEbtTicket(
        ticket: EbtTicket,
        transferLogLabel: String? = null,
    ): Result<Unit> =
        bleSdk.writeTicket(ticket, transferLogLabel).also { result ->
            if (result.isSuccess) scheduleConnectedStatusSync(displayStatus = DeviceModel.DisplayStatus.TAG)
        }

    /**
     * Same pattern as writeEbtTicket, except that the display status sent to the backend is NONE.
     */
    suspend fun clearEbtDisplay(): Result<Unit> =
        bleSdk.blankDisplay().also { result ->
            if (result.isSuccess) scheduleConnectedStatusSync(displayStatus = DeviceModel.DisplayStatus.NONE)
        }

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
        val result = bleSdk.hideTicketDisplay()
        if (result.isSuccess) {
            // Sync the new display state (NAMETAG) to the server.
            scheduleConnectedStatusSync(displayStatus = DeviceModel.DisplayStatus.NAMETAG)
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
        val result = bleSdk.restoreTicketDisplay()
        if (result.isSuccess) {
            // Sync the restored display state (TAG) to the server.
            scheduleConnectedStatusSync(displayStatus = DeviceModel.DisplayStatus.TAG)
        }
        return result
    }

    /**
     * Reads the battery level of the EBT device.
     */
    suspend fun readEbtBattery(): Result<Int> = bleSdk.readBattery()

    /**
     * Reads the device firmware version string.
     */
    suspend fun readEbtFirmware(): Result<String> = bleSdk.readFirmware()

    /**
     * Reads the RFID TID of the EBT device.
     */
    suspend fun readEbtRfidTid(): Result<String> = bleSdk.readRfidTid()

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
        // ensureConfigured throws IllegalStateException instead of returning a failure, so a
        // caller that skipped configure gets an exception here. The checks that follow report
        // their problems as Result.failure.
        ensureConfigured()
        val repos = networkRepositories ?: return Result.failure(
            IllegalStateException("Call initialize() successfully before syncDeviceStatus().")
        )
        // Blank values become null. For example, ("  ", "tag-1") sends only mac = "tag-1", while
        // two blank ids fail before any network call.
        val u = uniqueDeviceId.trim().takeIf { it.isNotEmpty() }
        val d = deviceId.trim().takeIf { it.isNotEmpty() }
        if (u == null && d == null) {
            return Result.failure(IllegalArgumentException("At least one of uniqueDeviceId or deviceId must not be blank."))
        }
        val statusModel = statusSyncDeviceModel(
            uniqueID = u,
            mac = d,
        )
        // Runs the sync in the caller's coroutine and returns its outcome, unlike
        // scheduleDeviceStatusSync. It does not go through callWithSessionRetry, so an expired
        // token is not recovered here.
        return when (val r = repos.deviceRepository.syncDeviceStatus(statusModel)) {
            is ApiResult.Success -> Result.success(Unit)
            is ApiResult.Error -> Result.failure(Exception(r.formatUserMessage(), r.cause))
        }
    }

    /**
     * BLE hardware extras for the given EBT type.
     */
    fun ebtBleExtras(type: EbtType): EbtBleExtras {
        // EbtType has the single BagId case. A new EbtBleExtrasImpl wrapping the shared bleSdk is
        // built on each call.
        return when (type) {
            EbtType.BagId -> EbtBleExtrasImpl(bleSdk)
        }
    }

    /**
     * Emits an analytics event for the BLE-discovered device and stores its identity in the SDK state.
     */
    fun notifyDiscoveredModel(device: DiscoveredEbtBleDevice) {
        emitAnalytics("ebt_device_selected", device.deviceId)
        // Only identifiedEbtTagIdentity changes; connectedDevice is left to the BLE-state merge.
        _state.update { it.copy(identifiedEbtTagIdentity = device.identity) }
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
        // Replaces the config without touching the current session or repositories. apiBaseUrl and
        // sourceAppKey take effect at the next initialize. tokenProvider, custodyProofCollector
        // and maxCustodyProofAttempts are read when they are used, so a new config affects them at
        // once.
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
    val configuredTheme: BagIdTheme?
        get() = config?.theme

    /**
     * Convenience configure — packs [apiBaseUrl] and [sourceAppKey] into a [BagIdConfig]
     * with default settings.
     */
    fun configure(
        apiBaseUrl: String,
        sourceAppKey: String,
    ) {
        // With this overload the config supplies a blank federated token, which makes
        // loginWithFederated fail with TOKEN_PROVIDER_FAILED. The session then depends on a
        // refresh-token login succeeding first, or on setHostTokenProvider supplying a non-blank
        // token.
        configure(
            BagIdConfig(
                apiBaseUrl,
                sourceAppKey,
                // The default token provider reads and changes no SDK state, and returns the same
                // value on every call.
                { "" },
            ),
        )
    }

    /**
     * Clears the in-memory [BagIdSdkSession] and the persisted SDK session.
     */
    fun wipePersistedSessionForSampleAppLaunch() {
        // Clears memory first, then the secure store. A store failure is only logged, so the
        // in-memory session is gone even if the stored one survives.
        BagIdSdkSession.clear()
        clearPersistedSessionQuietly()
        Napier.w("Sample launch: wiped persisted SDK session (tokens + client cert chain)", tag = TAG)
    }

    /**
     * Serialized with session recovery through initMutex. Any non-cancellation exception from
     * initializeLocked becomes an Unavailable result with lastError set, so callers get a value
     * rather than an exception. Cancellation is rethrown so the calling coroutine still stops.
     */
    suspend fun initialize(): InitResult = initMutex.withLock {
        try {
            initializeLocked()
        } catch (t: CancellationException) {
            throw t
        } catch (e: Exception) {
            Napier.e("initialize() failed: ${e.message}", e, tag = "BagIdSdk")
            // A secure-store failure maps to SECURE_STORAGE_UNAVAILABLE; any other exception is
            // reported as NETWORK_ERROR.
            val reason = when (e) {
                is SessionStoreException -> UnavailableReason.SECURE_STORAGE_UNAVAILABLE
                else -> UnavailableReason.NETWORK_ERROR
            }
            // When the exception has no message, lastError holds the reason name, for example
            // "NETWORK_ERROR".
            _state.update {
                it.copy(
                    authenticated = false,
                    lastError = e.message ?: reason.name,
                )
            }
            InitResult.Unavailable(reason)
        }
    }

    /**
     * The steps run in a fixed order: platform readiness, config check, secure-store restore,
     * auth, client certificate, persist. Only after these are the repositories published and the
     * state marked authenticated. Any early return leaves networkRepositories null, so the backend
     * operations keep failing until a later initialize succeeds.
     */
    private suspend fun initializeLocked(): InitResult {
        emitAnalytics("initialize_requested", null)
        ensureSdkPlatformReadyBeforeSession()

        // Fails without throwing. The BLE layer's last error is copied so the state still shows
        // the link status.
        val cfg = config ?: run {
            Napier.e("initialize() called before configure()", tag = "BagIdSdk")
            _state.update {
                it.copy(
                    authenticated = false,
                    lastError = "BagIdSdk.configure() must be called first.",
                    bleLastError = bleSdk.state.value.lastError,
                )
            }
            return InitResult.Unavailable(UnavailableReason.NETWORK_ERROR)
        }

        // A non-null result means the secure store could not be read, and initialization stops
        // before any network work.
        restorePersistedSession()?.let { return it }

        // These flags are only logged; tryRefreshTokenLogin reads the session again to decide.
        val hadAccess = !BagIdSdkSession.accessToken.isNullOrBlank()
        val hadRefresh = !BagIdSdkSession.refreshToken.isNullOrBlank()
        Napier.d(
            "[v2_auth] secure store restore: hasAccess=$hadAccess hasRefresh=$hadRefresh " +
                "hasClientCert=${BagIdSdkSession.hasClientCertificate()}",
            tag = "BagIdSdk",
        )

        // Drops the previous repositories before building new ones. Until the success path assigns
        // repos, networkRepositories is null, so concurrent backend calls fail with their "Call
        // initialize()" message.
        networkRepositories?.close()
        networkRepositories = null

        // Only the base URL is trimmed; the app key is passed as configured.
        val apiConfig = BackendApiConfig(
            baseUrl = cfg.apiBaseUrl.trim(),
            sourceAppKey = cfg.sourceAppKey,
        )
        Napier.d("[v2_auth] initialize(): refresh/federated auth + certificate", tag = "BagIdSdk")
        val repos = RepositoryFactory.create(apiConfig)
        val authResult = authenticateWithRefreshOrFederated(repos, cfg)
        // A failed login wipes the session both in memory and in the secure store. A non-blank
        // lastError, usually one the login path just published, is kept; otherwise a message is
        // derived from the reason.
        if (authResult is InitResult.Unavailable) {
            repos.close()
            BagIdSdkSession.clear()
            clearPersistedSessionQuietly()
            _state.update {
                if (it.lastError.isNullOrBlank()) {
                    it.copy(
                        authenticated = false,
                        lastError = initUnavailableUserMessage(authResult.reason, null),
                    )
                } else {
                    it.copy(authenticated = false)
                }
            }
            return authResult
        }

        // A certificate chain restored from the secure store is reused, and a new one is requested
        // only when the session has none. copyOf gives the session its own array, independent of
        // the response object.
        if (!BagIdSdkSession.hasClientCertificate()) {
            when (val certResult = repos.certificateRepository.issueClientCertificateWithoutCsr()) {
                is ApiResult.Success -> {
                    BagIdSdkSession.clientCertificateChainDer = certResult.data.certificateChain.value.copyOf()
                }
                is ApiResult.Error -> {
                    // A certificate failure gets the same cleanup as an auth failure: repositories
                    // closed, and the session cleared in memory and in the secure store.
                    repos.close()
                    BagIdSdkSession.clear()
                    clearPersistedSessionQuietly()
                    Napier.e(
                        "initialize(): device client certificate failed: ${certResult.message}",
                        certResult.cause,
                        tag = "BagIdSdk",
                    )
                    // Falls back to a fixed text when the formatted error is blank, so this path
                    // never leaves lastError empty.
                    val certDetail = certResult.formatUserMessage().ifBlank {
                        "Client certificate issuance failed."
                    }
                    publishLastError(certDetail)
                    _state.update {
                        it.copy(
                            authenticated = false,
                            lastError = certDetail,
                        )
                    }
                    return InitResult.Unavailable(UnavailableReason.NETWORK_ERROR)
                }
            }
        }

        // Persisting comes after the certificate step so the stored session includes the chain. A
        // storage failure is only logged, and initialization still succeeds.
        persistSessionQuietly()
        Napier.d(
            "[v2_auth] secure store save: hasAccess=${!BagIdSdkSession.accessToken.isNullOrBlank()} " +
                "hasRefresh=${!BagIdSdkSession.refreshToken.isNullOrBlank()} " +
                "hasClientCert=${BagIdSdkSession.hasClientCertificate()}",
            tag = "BagIdSdk",
        )

        // Publishing the repositories last means no caller can use them before the tokens and the
        // certificate are in place.
        networkRepositories = repos
        // One snapshot, so connectedDevice and bleLastError come from the same BLE state.
        val tagSnap = bleSdk.state.value
        _state.update {
            it.copy(
                authenticated = true,
                sessionExpired = false,
                connectedDevice = tagSnap.connectedDevice?.toFacadeDeviceInfo(),
                lastError = null,
                bleLastError = tagSnap.lastError,
            )
        }
        Napier.d(
            "initialize(): authenticated; cert chain bytes=${BagIdSdkSession.clientCertificateChainDer?.size}",
            tag = "BagIdSdk",
        )
        return InitResult.Authenticated
    }

    /**
     * Returns null when the restore worked, so the caller continues. A failing store yields
     * SECURE_STORAGE_UNAVAILABLE.
     */
    private fun restorePersistedSession(): InitResult? {
        return try {
            BagIdSdkSession.restoreFromSecureStore()
            null
        } catch (t: CancellationException) {
            throw t
        } catch (e: Exception) {
            Napier.e("Secure session store unavailable: ${e.message}", e, tag = "BagIdSdk")
            InitResult.Unavailable(UnavailableReason.SECURE_STORAGE_UNAVAILABLE)
        }
    }

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the session reached
     * storage.
     */
    private fun persistSessionQuietly() {
        try {
            BagIdSdkSession.persistToSecureStore()
        } catch (t: CancellationException) {
            throw t
        } catch (e: Exception) {
            Napier.w("Could not persist session to secure storage: ${e.message}", e, tag = "BagIdSdk")
        }
    }

    /**
     * Like persistSessionQuietly, a failure is only logged, so the stored session may outlive a
     * clear.
     */
    private fun clearPersistedSessionQuietly() {
        try {
            BagIdSdkSession.clearSecureStore()
        } catch (t: CancellationException) {
            throw t
        } catch (e: Exception) {
            Napier.w("Could not clear secure storage: ${e.message}", e, tag = "BagIdSdk")
        }
    }

    /**
     * Synchronous and not under initMutex, so it can run while initialize is in progress. It
     * clears the tokens, the stored session, the handshake nonce and the repositories, but leaves
     * the BLE connection as it is. Backend operations fail until initialize succeeds again.
     */
    fun clearSession() {
        BagIdSdkSession.clear()
        clearPersistedSessionQuietly()
        BleAuthHandshakeMock.clear()
        networkRepositories?.close()
        networkRepositories = null
        _state.update {
            it.copy(
                authenticated = false,
                sessionExpired = false,
                lastError = null,
            )
        }
        Napier.d("clearSession(): SDK session and secure store cleared", tag = "BagIdSdk")
    }

    val atomicUiSnapshot: AtomicUiSnapshot
        get() = AtomicUi.snapshot()

    /**
     * Affects only the atomic UI store; the session and the BLE state are untouched.
     */
    fun clearAtomicUiState() {
        AtomicUi.clearState()
        Napier.d("clearAtomicUiState(): atomic UI prefs cleared", tag = "BagIdSdk")
    }

    /**
     * The refresh-token login runs first. Only its ContinueToFederated outcome leads to federated
     * login, whose InitResult is returned as is. hasRefresh is only logged.
     */
    private suspend fun authenticateWithRefreshOrFederated(repos: NetworkRepositories, cfg: BagIdConfig): InitResult {
        val hasRefresh = BagIdSdkSession.refreshToken?.trim().orEmpty().isNotEmpty()
        Napier.d("[v2_auth] auth start: hasRefresh=$hasRefresh", tag = "BagIdSdk")
        return when (tryRefreshTokenLogin(repos)) {
            RefreshLoginOutcome.Authenticated -> InitResult.Authenticated
            RefreshLoginOutcome.ContinueToFederated -> loginWithFederated(repos, cfg)
        }
    }

    /**
     * Wraps one backend call with up to two recoveries: one before the call when the stored access
     * token has already expired, and one after it when the response is unauthorized. For example,
     * an expired token that recovery cannot renew still sends the call; a 401 then triggers a
     * second recovery and, if that succeeds, one retry. call therefore runs at most twice.
     */
    private suspend fun <T : Any> callWithSessionRetry(
        repos: NetworkRepositories,
        label: String,
        call: suspend () -> ApiResult<T>,
    ): ApiResult<T> {
        if (jwtExpired(BagIdSdkSession.accessToken)) {
            Napier.w("$label: access token expired; recovering session before call", tag = "BagIdSdk")
            val recovered = initMutex.withLock { recoverExpiredSessionLocked(repos) }
            // A failed recovery here is only logged, and the call is still made with whatever
            // token is current.
            if (!recovered) {
                Napier.e("$label: session recovery failed for expired token", tag = "BagIdSdk")
            }
        }

        val first = call()
        // Success, and errors other than unauthorized, are returned without any recovery.
        if (first !is ApiResult.Error || !first.isUnauthorized()) return first

        Napier.w(
            "$label: ${first.formatUserMessage()} — recovering session",
            tag = "BagIdSdk",
        )
        // Waits while initialize holds initMutex. Because the mutex is not reentrant, this path
        // must not be entered from code that already holds it.
        val recovered = initMutex.withLock { recoverExpiredSessionLocked(repos) }
        if (!recovered) {
            Napier.e("$label: session recovery failed; returning original error", tag = "BagIdSdk")
            // The backend's unauthorized error is returned rather than a recovery error, so the
            // caller sees what the backend said.
            return first
        }
        Napier.d("$label: retrying after session recovery", tag = "BagIdSdk")
        return call()
    }

    /** Caller must hold [initMutex]. Re-authenticates via refresh token or federated login and persists the session on success. */
    private suspend fun recoverExpiredSessionLocked(repos: NetworkRepositories): Boolean {
        // Without a config there is nothing to log in with, so recovery reports failure.
        val cfg = config ?: return false
        return when (val result = authenticateWithRefreshOrFederated(repos, cfg)) {
            is InitResult.Authenticated -> {
                persistSessionQuietly()
                true
            }
            is InitResult.Unavailable -> {
                Napier.w("[v2_auth] session recovery unavailable: ${result.reason}", tag = "BagIdSdk")
                false
            }
        }
    }

    /**
     * An absent or blank refresh token goes straight to federated login. A failing refresh call
     * also falls back instead of ending initialization.
     */
    private suspend fun tryRefreshTokenLogin(repos: NetworkRepositories): RefreshLoginOutcome {
        val refresh = BagIdSdkSession.refreshToken?.trim()
        if (refresh.isNullOrEmpty()) {
            Napier.d("[v2_auth] no refresh token available; using federated login", tag = "BagIdSdk")
            return RefreshLoginOutcome.ContinueToFederated
        }
        Napier.d("[v2_auth] attempting refresh token login", tag = "BagIdSdk")
        return when (val refreshed = repos.authRepository.refreshToken(RefreshTokenRequest(refreshToken = refresh))) {
            is ApiResult.Success -> applyRefreshTokenSuccess(repos, refresh, refreshed)
            is ApiResult.Error -> {
                Napier.w("[v2_auth] refresh failed, fallback to federated (http=${refreshed.httpCode} message=${refreshed.message})", tag = "BagIdSdk")
                RefreshLoginOutcome.ContinueToFederated
            }
        }
    }

    private fun applyRefreshTokenSuccess(
        repos: NetworkRepositories,
        refresh: String,
        refreshed: ApiResult.Success<LoginResponse>,
    ): RefreshLoginOutcome {
        // A success with no access token is treated like a failed refresh. The bearer token is
        // applied to the repositories before the session is updated, so later calls through repos
        // carry the new token.
        val refreshedAccess = refreshed.data.accessToken
        if (refreshedAccess.isNullOrBlank()) {
            Napier.w("[v2_auth] refresh response missing access token; falling back to federated", tag = "BagIdSdk")
            return RefreshLoginOutcome.ContinueToFederated
        }
        repos.applyBearerToken(refreshedAccess)
        BagIdSdkSession.accessToken = refreshedAccess
        // Keep the previous refresh token when the response carries none.
        BagIdSdkSession.refreshToken = refreshed.data.refreshToken?.trim()?.takeIf { it.isNotEmpty() } ?: refresh
        Napier.d("[v2_auth] refresh success: accessTokenApplied=true refreshRetained=true", tag = "BagIdSdk")
        return RefreshLoginOutcome.Authenticated
    }

    /**
     * Gets a federated token, exchanges it at the backend and maps the outcome. A failure in the
     * token providers never reaches the network.
     */
    private suspend fun loginWithFederated(
        repos: NetworkRepositories,
        cfg: BagIdConfig,
    ): InitResult {
        // A non-empty token from the host provider wins; otherwise the configured provider is asked.
        val federated = try {
            (hostTokenProvider?.token()?.trim()?.takeIf { it.isNotEmpty() } ?: cfg.tokenProvider())
        } catch (e: CancellationException) {
            // An exception from either provider becomes TOKEN_PROVIDER_FAILED, with the message,
            // or else the class name, published as lastError.
            throw e
        } catch (e: Exception) {
            Napier.e("[v2_auth] tokenProvider failed: ${e.message}", e, "BagIdSdk")
            publishLastError("tokenProvider failed: ${e.message ?: e::class.simpleName}")
            return InitResult.Unavailable(reason = UnavailableReason.TOKEN_PROVIDER_FAILED)
        }
        // The config provider's value is not trimmed, so a whitespace-only token also ends here.
        if (federated.isBlank()) {
            Napier.w("[v2_auth] federated token is blank", tag = "BagIdSdk")
            publishLastError("Federated token is blank.")
            return InitResult.Unavailable(reason = UnavailableReason.TOKEN_PROVIDER_FAILED)
        }
        Napier.d("[v2_auth] attempting federated login", tag = "BagIdSdk")
        val loginRes = repos.authRepository.loginFederated(FederatedLoginRequest(federated))

        return when (loginRes) {
            is ApiResult.Error -> federatedLoginFailure(loginRes)
            is ApiResult.Success -> federatedLoginSuccess(repos, loginRes)
        }
    }

    /**
     * A missing HTTP code counts as 0. For example, 401 or 403 gives FEDERATION_REJECTED, while
     * 500, or an error with no code, gives NETWORK_ERROR.
     */
    private suspend fun federatedLoginFailure(login: ApiResult.Error): InitResult {
        val code = login.httpCode ?: 0
        val reason = when (code) {
            401, 403 -> UnavailableReason.FEDERATION_REJECTED
            else -> UnavailableReason.NETWORK_ERROR
        }
        val errText = login.formatUserMessage().ifBlank { login.message }
        publishLastError(errText)
        Napier.e(
            "[v2_auth] federated login failed: message=$errText http=$code",
            login.cause,
            "BagIdSdk",
        )
        return InitResult.Unavailable(reason = reason)
    }

    /**
     * A response with no access token counts as a rejection, not a network error. The refresh
     * token is replaced only by a non-blank one; otherwise the one already in the session is kept.
     */
    private fun federatedLoginSuccess(
        repos: NetworkRepositories,
        login: ApiResult.Success<LoginResponse>,
    ): InitResult {
        val data = login.data
        val access = data.accessToken
        if (access.isNullOrBlank()) {
            Napier.e("[v2_auth] federated login response missing accessToken", tag = "BagIdSdk")
            return InitResult.Unavailable(reason = UnavailableReason.FEDERATION_REJECTED)
        }
        repos.applyBearerToken(access)
        BagIdSdkSession.accessToken = access
        BagIdSdkSession.refreshToken =
            data.refreshToken?.trim()?.takeIf { it.isNotEmpty() } ?: BagIdSdkSession.refreshToken
        Napier.d(
            "[v2_auth] federated login success: " +
                "accessTokenApplied=true hasRefresh=${!BagIdSdkSession.refreshToken.isNullOrEmpty()}",
            tag = "BagIdSdk",
        )
        return InitResult.Authenticated
    }

    /**
     * ensureConfigured throws outside the try, so a missing configure still surfaces as an
     * exception. Other non-cancellation exceptions are wrapped in BagIdSdkException.
     */
    public suspend fun loadJourney(
        request: LoadJourneyRequest,
    ): Result<Journey> {
        ensureConfigured()
        return try {
            loadJourneyOrFailure(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Napier.e("loadJourney failed: ${e.message}", e, "BagIdSdk")
            Result.failure(BagIdSdkException(e.message ?: "loadJourney failed", e))
        }
    }

    /**
     * Both request kinds go through callWithSessionRetry and journeyOrFailure, so they share token
     * recovery and error publishing.
     */
    private suspend fun loadJourneyOrFailure(request: LoadJourneyRequest): Result<Journey> {
        val repos = networkRepositories ?: return Result.failure(
            BagIdSdkException("Call initialize() successfully before loadJourney()."),
        )
        return when (request) {
            is LoadJourneyRequest.Bcbp -> {
                Napier.d(message = "loadJourney Bcbp scanData len=${request.scanData.length}", tag = "BagIdSdk")
                journeyOrFailure("loadJourney", callWithSessionRetry(repos, "loadJourney") {
                    // Inside this branch request is LoadJourneyRequest.Bcbp, so request.airline
                    // resolves through the smart cast.
                    repos.journeyRepository.loadFromBcbp(
                        JourneyAddWithBcbpRequest(
                            request.scanData,
                            request.airline
                        )
                    )
                })
            }
            is LoadJourneyRequest.AirlinePayload -> {
                Napier.d(message = "loadJourney AirlinePayload passengers=${request.passengers.size}", tag = "BagIdSdk")
                // Passengers are mapped to DTOs before the call, so a mapping exception is caught
                // by the try in loadJourney.
                val body = JourneyFromAirlinePayloadRequest(request.passengers.map { it.toAirlinePayloadDto() })
                // One payload can yield several journeys: the first is loaded, and none is an error.
                val api = when (val list = callWithSessionRetry(repos, "loadJourney") { repos.journeyRepository.loadFromAirlinePayload(body) }) {
                    is ApiResult.Success -> list.data.firstOrNull()?.let { ApiResult.Success(it) }
                        ?: ApiResult.Error("The airline payload yielded no journey")
                    is ApiResult.Error -> list
                }
                journeyOrFailure("loadJourney", api)
            }
        }
    }

    /**
     * Same wrapping as loadJourney: configure is checked outside the try, and other
     * non-cancellation exceptions become BagIdSdkException.
     */
    suspend fun createBaggageTag(request: CreateBaggageTagRequest): Result<Journey> {
        ensureConfigured()
        return try {
            createBaggageTagOrFailure(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Napier.e(message = "createBaggageTag failed: ${e.message}", throwable = e, tag = "BagIdSdk")
            Result.failure(BagIdSdkException(e.message ?: "createBaggageTag failed", e))
        }
    }

    private suspend fun createBaggageTagOrFailure(request: CreateBaggageTagRequest): Result<Journey> {
        val repos = networkRepositories ?: return Result.failure(
            BagIdSdkException("Call initialize() successfully before createBaggageTag()."),
        )
        // An empty passenger list is rejected before any network traffic.
        if (request.passengerList.isEmpty()) {
            return Result.failure(
                BagIdSdkException("CreateBaggageTagRequest.passengerList must not be empty."),
            )
        }
        Napier.d(
            message = "createBaggageTag journeyId=${request.journeyId}, passengers=${request.passengerList.size}",
            tag = "BagIdSdk",
        )
        // lpn and slotNumber are forwarded unchanged. journeyId is passed as a separate argument,
        // not inside the body.
        val body = GenerateBagTagModel(
            passengerList = request.passengerList.map { it.toPassengerDto() },
            lpn = request.lpn,
            slotNumber = request.slotNumber,
        )
        return journeyOrFailure(
            "createBaggageTag",
            callWithSessionRetry(repos, "createBaggageTag") {
                repos.journeyRepository.generateBaggageTag(request.journeyId, body)
            },
        )
    }

    /** The journey a call answered with; a failure is reported on the main thread before it is returned. */
    private suspend fun journeyOrFailure(label: String, api: ApiResult<JourneyResponse>): Result<Journey> {
        return when (api) {
            is ApiResult.Success -> {
                val mapped = try {
                    Result.success(api.data.toFacadeJourney())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Napier.e(message = "$label mapping failed: ${e.message}", throwable = e, tag = "BagIdSdk")
                    Result.failure(BagIdSdkException(e.message ?: "$label mapping failed", e))
                }
                // Failures are reported on the main thread before being returned.
                if (mapped.isFailure) {
                    withContext(Dispatchers.Main) { notifyJourneyMappingFailure(mapped) }
                }
                mapped
            }
            is ApiResult.Error -> {
                // The same formatted message is logged, published to lastError on Main and used as
                // the failure message, so all three agree.
                val msg = api.formatUserMessage()
                Napier.e(message = "$label failed: $msg", throwable = api.cause, tag = "BagIdSdk")
                withContext(Dispatchers.Main) { notifyJourneyError(msg) }
                Result.failure(BagIdSdkException(msg, api.cause))
            }
        }
    }

    /**
     * No try block wraps this body, unlike loadJourney and createBaggageTag, so an exception from
     * building the request or from the call reaches the caller. Mapping errors inside
     * journeyOrFailure are still caught there.
     */
    suspend fun createAirlineBaggage(request: CreateAirlineBaggageRequest): Result<Journey> {
        ensureConfigured()
        Napier.d(message = "createAirlineBaggage(request=$request)", tag = "BagIdSdk")
        val repos = networkRepositories ?: return Result.failure(
            BagIdSdkException("Call initialize() successfully before createAirlineBaggage()."),
        )
        val body = AirlineBaggageCreateRequest(request.baggageTagNumber, request.airline, request.destinationAirport)
        return journeyOrFailure(
            "createAirlineBaggage",
            callWithSessionRetry(repos, "createAirlineBaggage") {
                repos.journeyRepository.createAirlineBaggage(request.journeyId, body)
            },
        )
    }

    /**
     * Validates the request and resolves the repositories, then hands off to executeTransferTag.
     * Only uniqueDeviceId is trimmed; deviceId is used as given for the BLE steps.
     */
    suspend fun transferTag(
        request: TransferTagRequest,
        custodyProofCollector: CustodyProofCollector? = null,
    ): Result<TransferResult> {
        ensureConfigured()
        val repos = networkRepositories ?: return Result.failure(
            IllegalStateException("Call initialize() successfully before transferTag()."),
        )
        val uniqueId = request.uniqueDeviceId.trim()
        if (uniqueId.isEmpty()) {
            return Result.failure(
                IllegalArgumentException("TransferTagRequest.uniqueDeviceId must not be blank."),
            )
        }
        Napier.d(
            message = "transferTag BLE=${request.deviceId} apiId=$uniqueId baggageId=${request.baggageId} journey=${request.journeyId}",
            tag = "BagIdSdk",
        )
        return executeTransferTag(request, repos, uniqueId, custodyProofCollector)
    }

    // Carries out a tag transfer over BLE: pre-transfer checks, device provisioning,
    // the ticket write with one reconnect-and-retry, and the post-transfer step.
    private suspend fun executeTransferTag(
        request: TransferTagRequest,
        repos: NetworkRepositories,
        uniqueId: String,
        custodyProofCollector: CustodyProofCollector?,
    ): Result<TransferResult> {
        // Connects only when the current device id differs. On a failed connect the helper has
        // already published lastError.
        connectBleIfNeeded(request.deviceId).onFailure { return Result.failure(it) }
        val connected = bleSdk.state.value.connectedDevice
            ?: return Result.failure(IllegalStateException(MSG_NO_BLE_DEVICE_CONNECTED))

        // Chosen from the identity at connect time and not re-evaluated after later reconnects.
        val transferPath = transferPathForIdentity(connected.identity)
        val ticket =
            run {
                // The journeyId check runs first, so a mismatched journey fails even when
                // displayTicket is given. Otherwise an explicit displayTicket wins. Without one,
                // the ticket is built from the journey's baggage entry whose baggageId matches,
                // and no match is an error.
                val journey = request.journey
                if (journey != null) {
                    if (journey.journeyId != request.journeyId) {
                        return Result.failure(
                            IllegalArgumentException(
                                "journey.journeyId (${journey.journeyId}) must match request.journeyId (${request.journeyId}).",
                            ),
                        )
                    }
                }
                val value =
                    request.displayTicket
                        ?: journey?.let { j ->
                            j.baggage.firstOrNull { entry ->
                                entry.baggageId == request.baggageId
                            }?.let { bag -> j.toEbtDisplayTicket(bag) }
                        }
                        ?: return Result.failure(
                            IllegalArgumentException(
                                "Provide displayTicket or journey that includes baggageId ${request.baggageId} " +
                                    "for BLE transfer before backend attachment.",
                            ),
                        )
                value
            }
        // Custody proof, authorization and the post-authorize connection check all run before the
        // ticket write, so a rejected lock leaves the display unchanged. A collector passed to
        // transferTag takes precedence over the one in the config.
        runPreTransferPath(
            path = transferPath,
            request = request,
            uniqueId = uniqueId,
            repos = repos,
            custodyProofCollector = custodyProofCollector ?: config?.custodyProofCollector,
        ).onFailure { return Result.failure(it) }

        // The pre-transfer checks may have reconnected, so the device is read again instead of
        // reusing connected.
        val connectedAfterPreTransfer =
            bleSdk.state.value.connectedDevice
                ?: return Result.failure(IllegalStateException("No BLE device connected after transfer pre-checks."))
        // Applies only to v2.1 tags with capable firmware. An unprovisioned tag fails with
        // HubbleSetupRequiredException before any ticket write.
        ensureHubbleProvisionedForTransfer(connectedAfterPreTransfer).onFailure { return Result.failure(it) }
        // For v2.0 tags with consent, the backend may assign a Hubble id. A blank id is normalized
        // to null so the attach omits it.
        var connectedAfterPreTransferReady =
            maybeBackendRegisterHubbleForBleV20Transfer(
                connected = connectedAfterPreTransfer,
                airlineSharingConsent = request.airlineSharingConsent,
                uniqueDeviceId = uniqueId,
                repos = repos,
            ).let { reg ->
                if (reg.hubbleDeviceId.isNullOrBlank()) {
                    reg.copy(hubbleDeviceId = null)
                } else {
                    reg
                }
            }
        // The TID is captured before the write so the attach below can include it. A failed read
        // just leaves it out.
        connectedAfterPreTransferReady =
            tryCaptureRfidTidForAttach(connectedAfterPreTransferReady, "transferTag")
        // The write is retried once, and only when its error message says no device is connected.
        // Any other failure, or a second failure, is final.
        var bleWrite = bleSdk.writeTicket(ticket, "production-journey")
        if (bleWrite.isFailure && isNoDeviceConnectedError(bleWrite.exceptionOrNull())) {
            Napier.w("transferTag: write hit disconnected session, retrying after reconnect", tag = "BagIdSdk")
            reconnectForTransfer(request.deviceId).onFailure {
                return bleReconnectFailure(it, MSG_BLE_RECONNECT_BEFORE_WRITE)
            }
            // A reconnect yields a fresh connectedDevice without the ids captured above, so the
            // non-blank values are copied onto it.
            val keptHubbleId = connectedAfterPreTransferReady.hubbleDeviceId
            val keptRfidTid = connectedAfterPreTransferReady.rfidTid
            connectedAfterPreTransferReady =
                bleSdk.state.value.connectedDevice
                    ?: return Result.failure(IllegalStateException("No BLE device connected after write reconnect."))
            if (!keptHubbleId.isNullOrBlank()) connectedAfterPreTransferReady = connectedAfterPreTransferReady.copy(hubbleDeviceId = keptHubbleId)
            if (!keptRfidTid.isNullOrBlank()) connectedAfterPreTransferReady = connectedAfterPreTransferReady.copy(rfidTid = keptRfidTid)
            bleWrite = bleSdk.writeTicket(ticket, "production-journey")
        }
        // A successful write returns whatever the post-transfer attach returns, and that is a
        // success even when the attach fails.
        bleWrite.onSuccess {
            return runPostTransferPath(
                path = transferPath,
                request = request,
                repos = repos,
                connected = connectedAfterPreTransferReady,
                devInfo =
                    DeviceInfo(
                        deviceId = connectedAfterPreTransferReady.deviceId,
                        serialNumber = connectedAfterPreTransferReady.serialNumber,
                        batteryLevel = connectedAfterPreTransferReady.batteryLevel,
                        firmwareVersion = connectedAfterPreTransferReady.firmwareVersion?.toString(),
                        rfidTid = connectedAfterPreTransferReady.rfidTid,
                    ),
            )
        }
        // Reached only on write failure. lastError is set on Main, and the original error is kept
        // as the cause.
        val error = bleWrite.exceptionOrNull()
        val message = error?.message ?: "BLE write failed"
        withContext(Dispatchers.Main) {
            _state.update { it.copy(lastError = message) }
        }
        return Result.failure(Exception(message, error))
    }

    // Clears a tag: connects over BLE, authorizes the EBT device, delivers the
    // transaction token, blanks the display and unlocks the device at the backend.
    suspend fun clearTag(request: ClearTagRequest): Result<ClearResult> {
        ensureConfigured()
        val repos = networkRepositories
            ?: return Result.failure(IllegalStateException("Call initialize() successfully before clearTag()."))

        val apiUniqueId = request.uniqueDeviceId.trim()
        if (apiUniqueId.isEmpty()) {
            return Result.failure(IllegalArgumentException("ClearTagRequest.uniqueDeviceId must not be blank."))
        }

        Napier.d(
            "clearTag BLE=${request.deviceId} apiId=$apiUniqueId",
            tag = "BagIdSdk",
        )

        // A connect failure is returned as is. A connect that reports success without a
        // connectedDevice is caught by the null check below.
        connectBleIfNeeded(request.deviceId).getOrElse { return Result.failure(it) }
        if (bleSdk.state.value.connectedDevice == null) {
            return Result.failure(IllegalStateException(MSG_NO_BLE_DEVICE_CONNECTED))
        }

        bleSdk.prepareEbtAuthorization().getOrElse { e ->
            val msg = e.message ?: "BLE SEC handshake failed before authorize"
            // State updates seen by host listeners are always made on the main dispatcher.
            withContext(Dispatchers.Main) {
                _state.update { it.copy(lastError = msg) }
            }
            return Result.failure(Exception(msg, e))
        }

        // The nonce is the one stored by the handshake that just ran. A missing nonce stops the
        // flow before the backend is called.
        val nonce = BleAuthHandshakeMock.lastDeviceNonce
            ?: return Result.failure(
                IllegalStateException("No device nonce \u2014 SEC handshake did not produce a nonce for authorization."),
            )

        // An invalid nonce is rejected locally, with lastError set, so the backend never sees it.
        failAuthorizeNonceOrNull(nonce)?.let { return Result.failure(it) }

        // clearTag runs this authorize-and-deliver sequence once, inline, without the reconnect
        // retries of runEbtAuthorizeAndDeliverToken.
        val authResult = repos.ebtRepository.authorize(
            EbtAuthorizationRequest(
                guid = apiUniqueId,
                nonce = nonce,
            ),
        )
        val token = when (authResult) {
            is ApiResult.Success -> {
                Napier.d(
                    "clearTag: ebt-authorizations OK (transaction token length=${authResult.data.transactionToken.length})",
                    tag = "BagIdSdk",
                )
                authResult.data.transactionToken
            }
            is ApiResult.Error -> {
                val msg = authResult.formatUserMessage()
                withContext(Dispatchers.Main) {
                    // Only lastError is replaced; copy keeps every other state field.
                    _state.update { it.copy(lastError = msg) }
                }
                return Result.failure(BagIdSdkException(msg, authResult.cause))
            }
        }

        bleSdk.submitTransactionToken(token).getOrElse { e ->
            val msg = e.message ?: "Failed to deliver transaction token to tag"
            withContext(Dispatchers.Main) {
                // Only lastError changes; other fields carry over through copy.
                _state.update { it.copy(lastError = msg) }
            }
            return Result.failure(Exception(msg, e))
        }

        // The token exchange can drop the link or leave another tag connected; in either case the
        // requested id is connected again. Ids are compared after trimming, and case-sensitively.
        val stillConnected = bleSdk.state.value.connectedDevice
        val ebtMatches = stillConnected?.deviceId?.trim() == request.deviceId.trim()
        if (stillConnected == null || !ebtMatches) {
            Napier.d(
                "clearTag: reconnecting before BLE clear (still=${stillConnected != null} idMatch=$ebtMatches)",
                tag = "BagIdSdk",
            )
            bleSdk.connect(request.deviceId).getOrElse {
                return bleReconnectFailure(it)
            }
        }

        // Gives up after the default 5 s wait. The failure text appends the BLE layer's last error
        // when there is one.
        if (!waitForMergedEbtConnection(request.deviceId)) {
            return Result.failure(noBleAfterAuthorizeFailure())
        }

        // Blanking runs before the backend unlock, so a blanking failure leaves the device locked
        // at the backend.
        bleSdk.blankDisplay().getOrElse { e ->
            val msg = e.message ?: "BLE clear display failed"
            withContext(Dispatchers.Main) {
                _state.update { it.copy(lastError = msg) }
            }
            return Result.failure(Exception(msg, e))
        }

        // In both outcomes the status sync uses the trimmed uniqueDeviceId as the backend guid,
        // with display status NONE.
        when (val unlockResult = repos.ebtRepository.unlockDevice(
            EbtUnlockRequest(uniqueDeviceId = apiUniqueId),
        )) {
            is ApiResult.Success -> {
                Napier.d("clearTag: ebt-unlocks OK", tag = "BagIdSdk")
                bleSdk.state.value.connectedDevice?.let { connected ->
                    scheduleDeviceStatusSync(
                        connected = connected,
                        backendDeviceGuid = apiUniqueId,
                        displayStatus = DeviceModel.DisplayStatus.NONE,
                    )
                }
                return Result.success(ClearResult(success = true, unlocked = true))
            }
            is ApiResult.Error -> {
                val msg = unlockResult.formatUserMessage()
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(lastError = msg) }
                }
                bleSdk.state.value.connectedDevice?.let { connected ->
                    scheduleDeviceStatusSync(
                        connected = connected,
                        backendDeviceGuid = apiUniqueId,
                        displayStatus = DeviceModel.DisplayStatus.NONE,
                    )
                }
                // The display is already blanked here, so a backend unlock error still returns
                // success, with unlocked = false, after lastError is set.
                return Result.success(ClearResult(success = true, unlocked = false))
            }
        }
    }

    /**
     * Hubble ID (HBS) flow:
     * 1) Connect to known BLE ID ([ReadHubbleIdRequest.deviceId]) if needed.
     * 2) Authorize using [ReadHubbleIdRequest.uniqueDeviceId] and deliver token to the known BLE ID.
     * 3) If the connection was lost or points to another device, reconnect to known BLE ID; then wait for the
     *    merged EBT connection and call [IBagIdBleTag.readHubbleId].
     */
    suspend fun readHubbleId(request: ReadHubbleIdRequest): Result<String> {
        ensureConfigured()
        val repos = networkRepositories
            ?: return Result.failure(IllegalStateException("Call initialize() successfully before readHubbleId()."))
        val apiId = request.uniqueDeviceId.trim()
        if (apiId.isEmpty()) {
            return Result.failure(IllegalArgumentException("ReadHubbleIdRequest.uniqueDeviceId must not be blank."))
        }
        val knownBle = request.deviceId
        Napier.d("readHubbleId BLE=$knownBle apiId=$apiId", tag = "BagIdSdk")
        // Each step's failure is returned unchanged: connect, authorize with retries, reconnect if
        // needed, then read.
        connectBleIfNeeded(knownBle).getOrElse { return Result.failure(it) }
        if (bleSdk.state.value.connectedDevice == null) {
            return Result.failure(IllegalStateException(MSG_NO_BLE_DEVICE_CONNECTED))
        }
        runEbtAuthorizeAndDeliverToken(apiId, repos, "readHubbleId", knownBle).getOrElse {
            return Result.failure(it)
        }
        // Same reconnect-if-dropped check as clearTag, comparing trimmed ids case-sensitively. The
        // reconnect itself uses request.deviceId untrimmed.
        val stillConnected = bleSdk.state.value.connectedDevice
        val idMatches = stillConnected?.deviceId?.trim() == request.deviceId.trim()
        if (stillConnected == null || !idMatches) {
            Napier.d(
                "readHubbleId: reconnecting before HBS read (still=${stillConnected != null} idMatch=$idMatches)",
                tag = "BagIdSdk",
            )
            bleSdk.connect(knownBle).getOrElse { e ->
                return bleReconnectFailure(e)
            }
        }
        // readHubbleId needs the merged EBT connection.
        if (!waitForMergedEbtConnection(knownBle)) {
            return Result.failure(noBleAfterAuthorizeFailure())
        }
        // The tag answering with no id is a failure, since the caller asked for the id itself.
        return bleSdk.readHubbleId().mapCatching { checkNotNull(it) { "The tag returned no Hubble ID." } }
    }

    /**
     * Provisions the tag's Hubble network. After a capability check and authorization, it either
     * confirms an existing provision, or allocates one at the backend, writes it to the tag and
     * confirms it. A backend or BLE failure ends the flow with the error of the step that failed.
     */
    suspend fun setupHubbleNetwork(request: SetupHubbleNetworkRequest): Result<SetupHubbleNetworkResult> {
        ensureConfigured()
        val repos = networkRepositories
            ?: return Result.failure(
                IllegalStateException("Call initialize() successfully before setupHubbleNetwork()."),
            )
        val uniqueId = request.uniqueDeviceId.trim()
        if (uniqueId.isEmpty()) {
            return Result.failure(IllegalArgumentException("SetupHubbleNetworkRequest.uniqueDeviceId must not be blank."))
        }
        Napier.d("setupHubbleNetwork BLE=${request.deviceId} apiId=$uniqueId", tag = "BagIdSdk")

        connectBleIfNeeded(request.deviceId).onFailure { return Result.failure(it) }
        val state = bleSdk.state.value
        val connected = state.connectedDevice
            ?: return Result.failure(IllegalStateException(MSG_NO_BLE_DEVICE_CONNECTED))
        // Checked before authorization, so an unsupported tag costs no backend call.
        if (!connectedSupportsHubbleSetup(connected)) {
            return Result.failure(
                IllegalStateException("Hubble setup requires BLE 2.1 and firmware 3.1.15 or newer."),
            )
        }

        runEbtAuthorizeAndDeliverToken(uniqueId, repos, "setupHubbleNetwork", request.deviceId)
            .onFailure { return Result.failure(it) }

        // Reuses the link when it still points at the requested id; otherwise connects once. Null
        // from either path is reported with the BLE layer's last error.
        val connectedAfterAuth = awaitConnectedAfterAuthorize(request.deviceId)
            ?: return Result.failure(noBleAfterAuthorizeFailure())
        // Taken right after authorization and reused in both results, so it does not reflect the
        // provisioning write.
        val deviceInfo = connectedAfterAuth.toFacadeDeviceInfo()

        // A failed provision-status read ends setup here, whereas the same read during transferTag
        // is ignored.
        val alreadyProvisioned = bleSdk.isHubbleProvisioned().getOrElse { return Result.failure(it) }
        if (alreadyProvisioned) {
            // An already provisioned tag is confirmed at the backend again but not rewritten.
            // setupComplete is false, and the id is whatever the tag reports, or null when that
            // read fails.
            confirmHubbleProvisionOnBackend(repos, uniqueId).onFailure { return Result.failure(it) }
            val existing = bleSdk.readHubbleId().getOrNull()
            Napier.d("setupHubbleNetwork: tag already provisioned", tag = "BagIdSdk")
            return Result.success(
                SetupHubbleNetworkResult(
                    setupComplete = false,
                    alreadyProvisioned = true,
                    hubbleDeviceId = existing,
                    device = deviceInfo,
                ),
            )
        }

        // The allocation carries the master key and the Hubble device id, and optionally a UTC
        // time.
        val allocation = repos.deviceRepository.allocateHubbleProvision(uniqueId)
        val provision = when (allocation) {
            is ApiResult.Success -> allocation.data
            is ApiResult.Error -> {
                val msg = allocation.formatUserMessage()
                publishLastError(msg)
                return Result.failure(Exception(msg, allocation.cause))
            }
        }

        // Decoding failures are returned as the raw exceptions, without lastError being set.
        val masterKey = runCatching { HubbleWire.decodeMasterKeyBase64(provision.masterKey) }
            .getOrElse { return Result.failure(it) }
        val deviceIdBytes = runCatching { HubbleWire.decodeHubbleDeviceIdHex(provision.hubbleDeviceId) }
            .getOrElse { return Result.failure(it) }
        // Without a server time, the device's current clock is used, in epoch milliseconds.
        val utcMs = provision.utcMs ?: Clock.System.now().toEpochMilliseconds()
        val blob = HubbleWire.buildProvisionBlob(masterKey, utcMs, deviceIdBytes)
        Napier.d(
            "setupHubbleNetwork: writing HBS provision (key=${masterKey.size} B id=${provision.hubbleDeviceId.length} hex)",
            tag = "BagIdSdk",
        )

        // Backend confirmation comes only after the tag accepts the blob, so a failed write leaves
        // the allocation unconfirmed.
        bleSdk.writeHubbleProvision(blob).onFailure { return Result.failure(it) }

        confirmHubbleProvisionOnBackend(repos, uniqueId).onFailure { return Result.failure(it) }
        // The settle delay runs after confirmation and before returning, so the call does not
        // finish until that time has passed.
        delay(HBS_POST_PROVISION_SETTLE_MS)

        // The returned id is the allocated value, trimmed and lowercased, not one read back from
        // the tag.
        val idOnTag = provision.hubbleDeviceId.trim().lowercase()
        return Result.success(
            SetupHubbleNetworkResult(
                setupComplete = true,
                hubbleDeviceId = idOnTag,
                device = deviceInfo,
            ),
        )
    }

    /**
     * Maps the confirm call to a Result and publishes lastError on failure. setupHubbleNetwork
     * uses it on both the fresh and the already-provisioned paths.
     */
    private suspend fun confirmHubbleProvisionOnBackend(
        repos: NetworkRepositories,
        uniqueDeviceId: String,
    ): Result<Unit> =
        when (val confirmed = repos.deviceRepository.confirmHubbleProvision(uniqueDeviceId)) {
            is ApiResult.Success -> Result.success(Unit)
            is ApiResult.Error -> {
                val msg = confirmed.formatUserMessage()
                publishLastError(msg)
                Result.failure(Exception(msg, confirmed.cause))
            }
        }

    /**
     * Keeps a pre-captured [ConnectedEbtDevice.hubbleDeviceId] for the attachment.
     * If it is missing or blank, the attachment is sent without a hubbleDeviceId.
     */
    private suspend fun enrichConnectedWithHubbleId(connected: ConnectedEbtDevice): ConnectedEbtDevice {
        val preCaptured = connected.hubbleDeviceId?.trim()?.takeIf { it.isNotEmpty() }
        if (preCaptured != null) {
            Napier.d("attach: including hubbleDeviceId (${preCaptured.length} chars, pre-captured)", tag = "BagIdSdk")
            return connected
        }
        Napier.d("attach: omitting hubbleDeviceId on device-attachments (attach-only gate)", tag = "BagIdSdk")
        return connected.copy(hubbleDeviceId = null)
    }

    /**
     * Returns the device unchanged when it already carries a non-blank id or when the read yields
     * nothing.
     */
    private suspend fun tryCaptureHubbleIdForAttach(
        connected: ConnectedEbtDevice,
        logContext: String,
    ): ConnectedEbtDevice {
        if (!connected.hubbleDeviceId.isNullOrBlank()) return connected
        val id = readHubbleIdForAttach(logContext) ?: return connected
        Napier.d("$logContext: captured hubbleDeviceId for attach (${id.length} chars)", tag = "BagIdSdk")
        return connected.copy(hubbleDeviceId = id)
    }

    /**
     * Reads from the currently connected device rather than from a parameter, and only for BLE
     * v2.1 identities. Failures, null and blank values all become null after trimming, so the
     * attach omits the id.
     */
    private suspend fun readHubbleIdForAttach(logContext: String): String? {
        val bleState = bleSdk.state.value
        val identity = bleState.connectedDevice?.identity
        if (identity !is EbtTagIdentity.BagIdBleV21) {
            Napier.d("$logContext: skip Hubble read (requires BLE v2.1)", tag = "BagIdSdk")
            return null
        }
        return bleSdk.readHubbleId()
            .onFailure { e ->
                Napier.w("$logContext: Hubble ID read failed (attach will omit hubbleDeviceId): ${e.message}", tag = "BagIdSdk")
            }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /** Reads the RFID TID over BLE when [ConnectedEbtDevice.rfidTid] is missing or blank. */
    private suspend fun tryCaptureRfidTidForAttach(
        connected: ConnectedEbtDevice,
        logContext: String,
    ): ConnectedEbtDevice {
        // A non-blank existing TID is kept without a BLE read.
        if (!connected.rfidTid.isNullOrBlank()) return connected
        val tid =
            bleSdk.readRfidTid()
                .onFailure { e ->
                    Napier.w("$logContext: RFID TID read failed (attach will omit rfidTid): ${e.message}", tag = "BagIdSdk")
                }
                .getOrNull()
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        if (tid != null) {
            Napier.d("$logContext: captured rfidTid for attach (${tid.length} chars)", tag = "BagIdSdk")
            return connected.copy(rfidTid = tid)
        }
        return connected
    }

    /** Sends a nametag image to the connected BagId tag over BLE (ITS write). */
    suspend fun sendNametagTag(
        request: SendNametagTagRequest,
        custodyProofCollector: CustodyProofCollector? = null,
    ): Result<SendNametagResult> {
        ensureConfigured()

        val repos =
            networkRepositories
                ?: return Result.failure(
                    IllegalStateException("Call initialize() successfully before sendNametagTag()."),
                )

        val uniqueId = request.uniqueDeviceId.trim()
        if (uniqueId.isEmpty()) {
            return Result.failure(IllegalArgumentException("SendNametagTagRequest.uniqueDeviceId must not be blank."))
        }

        // The size must equal NAMETAG_IMAGE_BYTES exactly. The check runs before any BLE or
        // network work.
        if (request.imageBytes.size != NAMETAG_IMAGE_BYTES) {
            return Result.failure(
                IllegalArgumentException(
                    "Nametag image must be exactly 48000 bytes (got ${request.imageBytes.size}).",
                ),
            )
        }

        Napier.d("sendNametagTag BLE=${request.deviceId} apiId=$uniqueId", tag = "BagIdSdk")

        // Failures here and in the steps below are returned unchanged through exceptionOrNull.
        connectBleIfNeeded(request.deviceId).exceptionOrNull()?.let { return Result.failure(it) }

        val connected = bleSdk.state.value.connectedDevice
            ?: return Result.failure(IllegalStateException(MSG_NO_BLE_DEVICE_CONNECTED))

        Napier.d(
            "sendNametagTag: connected identity=${connected.identity} uuid=${connected.uuid}",
            tag = "BagIdSdk",
        )

        // Nametag is only supported on BagId tags; other vendors are rejected.
        when (connected.identity) {
            is EbtTagIdentity.OtherVendor ->
                return Result.failure(
                    IllegalStateException("Nametag is not supported for this EBT vendor."),
                )

            is EbtTagIdentity.BagIdBleV21,
            is EbtTagIdentity.BagId,
            -> {
                // Proceed with nametag send.
            }
        }

        // An explicit collector overrides the one in the config. If both are null, a lock that
        // needs proof fails with missingCustodyCollectorFailure.
        val resolvedCollector = custodyProofCollector ?: config?.custodyProofCollector

        // The custody lookup runs for v2.0 and v2.1 tags alike, and before any authorization.
        runEbtLockCustodyChecks(
            uniqueId = uniqueId,
            repos = repos,
            collector = resolvedCollector,
        ).exceptionOrNull()?.let { return Result.failure(it) }

        // The custody exchange is network-only and takes as long as the collector does, so the BLE
        // link is re-checked, and reconnected if needed, before GATT work.
        ensureConnectedForBleOps(request.deviceId, "sendNametagTag").exceptionOrNull()?.let { return Result.failure(it) }

        // connected was captured before the custody step, and its identity still decides whether
        // authorization runs.
        when (connected.identity) {
            // Only v2.1 tags need BLE SEC + transaction token; v2.0 tags skip it.
            is EbtTagIdentity.BagIdBleV21 -> {
                runEbtAuthorizeAndDeliverToken(uniqueId, repos, "sendNametagTag", request.deviceId)
                    .exceptionOrNull()?.let { return Result.failure(it) }
                ensureBleConnectedAfterAuthorize(request.deviceId, "sendNametagTag")
                    .exceptionOrNull()?.let { return Result.failure(it) }
            }
            is EbtTagIdentity.BagId -> {
                Napier.d("sendNametagTag: v2.0 tag — skipping BLE SEC / transaction token", tag = "BagIdSdk")
            }
            is EbtTagIdentity.OtherVendor -> error("unreachable")
        }

        Napier.d(
            "sendNametagTag: starting ITS write (${request.imageBytes.size} bytes, header=${request.header.take(32)})",
            tag = "BagIdSdk",
        )
        // Header and image go through the BagId extras. Success is judged only by the Result of
        // that call.
        val sent = ebtBleExtras(EbtType.BagId).sendNametag(request.header, request.imageBytes)
        if (sent.isSuccess) {
            Napier.d("sendNametagTag: ITS write completed successfully", tag = "BagIdSdk")
            return Result.success(SendNametagResult(success = true))
        }
        val msg = sent.exceptionOrNull()?.message ?: "BLE nametag transfer failed"
        Napier.w("sendNametagTag: ITS write failed: $msg", tag = "BagIdSdk")
        // This failure is reported as an analytics event, not through lastError.
        withContext(Dispatchers.Main) {
            emitAnalytics("sendNametagTag_failed", msg)
        }
        return Result.failure(Exception(msg, sent.exceptionOrNull()))
    }

    /**
     * Calls each listener synchronously on the caller's thread. A listener that throws stops the
     * loop, and the exception reaches the calling operation.
     */
    private fun emitAnalytics(event: String, detail: String?) {
        hostListeners.value.forEach { it.onAnalyticsEvent(event, detail) }
    }

    /**
     * Both BagId identities share BAGID_DEFAULT; only OtherVendor maps to OTHER_VENDOR.
     */
    private fun transferPathForIdentity(identity: EbtTagIdentity): TransferPath =
        when (identity) {
            is EbtTagIdentity.BagId, is EbtTagIdentity.BagIdBleV21 -> TransferPath.BAGID_DEFAULT
            is EbtTagIdentity.OtherVendor -> TransferPath.OTHER_VENDOR
        }

    /**
     * Both paths run runDefaultPreTransferChecks.
     */
    private suspend fun runPreTransferPath(
        path: TransferPath,
        request: TransferTagRequest,
        uniqueId: String,
        repos: NetworkRepositories,
        custodyProofCollector: CustodyProofCollector?,
    ): Result<Unit> =
        when (path) {
            TransferPath.BAGID_DEFAULT, TransferPath.OTHER_VENDOR ->
                runDefaultPreTransferChecks(request, uniqueId, repos, custodyProofCollector)
        }

    /**
     * The checks run in order: custody proof at the backend, BLE authorization with token
     * delivery, then confirming the link to request.deviceId. The first failure ends the chain.
     */
    @Suppress("CyclomaticComplexMethod")
    private suspend fun runDefaultPreTransferChecks(
        request: TransferTagRequest,
        uniqueId: String,
        repos: NetworkRepositories,
        collector: CustodyProofCollector?
    ): Result<Unit> {
        runEbtLockCustodyChecks(uniqueId, repos, collector).getOrElse { return Result.failure(it) }
        val uuid = request.deviceId
        runEbtAuthorizeAndDeliverToken(uniqueId, repos, "transferTag", uuid).getOrElse { return Result.failure(it) }
        return ensureBleConnectedAfterAuthorize(uuid, "transferTag")
    }

    /**
     * A lookup error fails the flow with lastError set. requiresCustodyProof counts as required
     * only when it is exactly true, so null means no proof is needed.
     */
    private suspend fun runEbtLockCustodyChecks(
        uniqueId: String,
        repos: NetworkRepositories,
        collector: CustodyProofCollector?
    ): Result<Unit> {
        return when (val lookup = repos.ebtRepository.lookupLock(EbtLockLookupRequest(uniqueId))) {
            is ApiResult.Error -> publishLookupLockError(lookup)
            is ApiResult.Success -> {
                if (lookup.data.requiresCustodyProof != true) return Result.success(Unit)
                val hints = lookup.data.hints.toCustodyHints()
                return completeCustodyProofLoop(uniqueId, repos, collector, hints)
            }
        }
    }

    private suspend fun publishLookupLockError(lookup: ApiResult.Error): Result<Unit> {
        val msg = lookup.formatUserMessage()
        publishLastError(msg)
        return Result.failure(Exception(msg, lookup.cause))
    }

    private fun missingCustodyCollectorFailure(): IllegalStateException =
        IllegalStateException(
            "EBT lock requires custody proof. Provide CustodyProofCollector via transferTag(...), sendNametagTag(...), " +
                "or BagIdConfig.custodyProofCollector."
        )

    /**
     * Asks the collector for proof up to maxAttempts times, carrying the hints and the last error
     * into the next prompt. A missing collector fails at once, before the first prompt.
     */
    @Suppress("NestedBlockDepth", "LoopWithTooManyJumpStatements")
    private suspend fun completeCustodyProofLoop(
        uniqueId: String,
        repos: NetworkRepositories,
        collector: CustodyProofCollector?,
        initialHints: CustodyHints
    ): Result<Unit> {
        if (collector == null) {
            return Result.failure(missingCustodyCollectorFailure())
        }
        val maxAttempts = clampCustodyMaxAttempts(config?.maxCustodyProofAttempts)
        var hints = initialHints
        var lastError: String? = null
        // With maxAttempts 3, attempts 1 and 2 can end in Retry, while attempt 3 yields Completed
        // or Failed. Both producers of Retry turn the last attempt into
        // CustodyProofAttemptsExhaustedException.
        for (attempt in 1..maxAttempts) {
            when (val step = submitCustodyProofAttempt(uniqueId, repos, collector, hints, attempt, maxAttempts, lastError)) {
                is CustodyProofStep.Completed -> return Result.success(Unit)
                is CustodyProofStep.Failed -> return Result.failure(step.error)
                is CustodyProofStep.Retry -> {
                    hints = step.hints
                    lastError = step.lastError
                }
            }
        }
        // Reached only when the range 1..maxAttempts is empty, because the last attempt never
        // returns Retry.
        return Result.failure(
            IllegalStateException(lastError ?: "EBT lock custody proof was not accepted after $maxAttempts attempts.")
        )
    }

    private suspend fun submitCustodyProofAttempt(
        uniqueId: String,
        repos: NetworkRepositories,
        collector: CustodyProofCollector,
        currentHints: CustodyHints,
        attempt: Int,
        maxAttempts: Int,
        lastSubmitError: String?,
    ): CustodyProofStep {
        // A null from the collector ends the loop with CustodyProofCancelledException, and no
        // further prompt is made.
        val input = collector.collect(currentHints, attempt, maxAttempts, lastSubmitError)
            ?: return CustodyProofStep.Failed(CustodyProofCancelledException())
        // Both fields are trimmed. A blank one uses up an attempt without a backend call.
        val pnr = input.recordLocator.trim()
        val surname = input.surname.trim()
        if (pnr.isEmpty() || surname.isEmpty()) {
            val msg = "PNR and surname are required."
            publishLastError(msg)
            return if (attempt == maxAttempts) {
                CustodyProofStep.Failed(CustodyProofAttemptsExhaustedException(maxAttempts, msg, null))
            } else {
                CustodyProofStep.Retry(currentHints, msg)
            }
        }

        // The surname is sent uppercased, so " smith " becomes "SMITH". The record locator keeps
        // its case.
        when (
            val proofResult = repos.ebtRepository.submitCustodyProof(
                EbtCustodyProofRequest(
                    uniqueDeviceId = uniqueId,
                    recordLocator = pnr,
                    surname = surname.uppercase(),
                ),
            )
        ) {
            is ApiResult.Success -> return CustodyProofStep.Completed
            is ApiResult.Error -> {
                return handleCustodySubmitError(uniqueId, repos, proofResult, attempt, maxAttempts, currentHints)
            }
        }
    }

    /**
     * Publishes the backend message. On the last attempt it ends with the exhausted exception;
     * otherwise it runs the lock lookup again.
     */
    private suspend fun handleCustodySubmitError(
        uniqueId: String,
        repos: NetworkRepositories,
        proofResult: ApiResult.Error,
        attempt: Int,
        maxAttempts: Int,
        currentHints: CustodyHints,
    ): CustodyProofStep {
        val errMsg = proofResult.formatUserMessage()
        publishLastError(errMsg)
        if (attempt == maxAttempts) {
            return CustodyProofStep.Failed(
                CustodyProofAttemptsExhaustedException(maxAttempts, errMsg, proofResult.cause),
            )
        }
        // A failed submit may still have cleared the lock; re-check before asking again.
        return when (val again = repos.ebtRepository.lookupLock(EbtLockLookupRequest(uniqueId))) {
            is ApiResult.Success -> {
                // If the lock no longer needs proof, the step completes; otherwise the fresh hints
                // from the server replace the old ones. A failed lookup keeps the current hints.
                val data = again.data
                if (data.requiresCustodyProof != true) CustodyProofStep.Completed
                else CustodyProofStep.Retry(data.hints.toCustodyHints(), errMsg)
            }
            else -> CustodyProofStep.Retry(currentHints, errMsg)
        }
    }

    /**
     * Runs the authorize-and-deliver sequence up to 3 times. Only errors whose messages point at a
     * dropped link lead to a retry, each preceded by an 800 ms pause and a reconnect. Any other
     * error is returned at once.
     */
    private suspend fun runEbtAuthorizeAndDeliverToken(
        uniqueId: String,
        repos: NetworkRepositories,
        logContext: String,
        bleDeviceId: String,
    ): Result<Unit> {
        val maxAttempts = 3
        var lastError: Throwable? = null
        for (attempt in 1..maxAttempts) {
            if (attempt > 1) {
                Napier.w(
                    "$logContext: SEC handshake dropped (attempt ${attempt - 1}) — reconnecting",
                    tag = "BagIdSdk",
                )
                delay(800)
                // lastError still holds the previous disconnect error, so a successful reconnect
                // passes the check below. A failed reconnect replaces it: a disconnect-like
                // failure still lets the attempt run, while any other failure is returned.
                reconnectForTransfer(bleDeviceId).onFailure { lastError = it }
                if (lastError != null && !isBleDisconnectError(lastError)) return Result.failure(lastError!!)
            }
            val result = runEbtAuthorizeAndDeliverTokenOnce(uniqueId, repos, logContext)
            if (result.isSuccess) return result
            lastError = result.exceptionOrNull()
            // For example, if attempt 1 fails with "peer disconnected", attempt 2 reconnects and
            // retries. If attempt 3 also fails, its result is returned even though the error is a
            // disconnect.
            if (attempt != maxAttempts && isBleDisconnectError(lastError)) continue
            return result
        }
        return Result.failure(lastError ?: IllegalStateException("BLE SEC handshake failed before authorize"))
    }

    /**
     * One pass: BLE handshake, nonce check, backend authorization with the unique id and nonce,
     * then delivery of the transaction token to the tag. Each failure sets lastError on Main
     * before returning.
     */
    private suspend fun runEbtAuthorizeAndDeliverTokenOnce(
        uniqueId: String,
        repos: NetworkRepositories,
        logContext: String,
    ): Result<Unit> {
        bleSdk.prepareEbtAuthorization().getOrElse { e ->
            val msg = e.message ?: "BLE SEC handshake failed before authorize"
            withContext(Dispatchers.Main) { publishLastErrorMessage(msg) }
            return Result.failure(Exception(msg, e))
        }
        val nonce = BleAuthHandshakeMock.lastDeviceNonce
            ?: return Result.failure(IllegalStateException("No device nonce — SEC handshake did not produce a nonce for authorization."))
        failAuthorizeNonceOrNull(nonce)?.let { failure ->
            return Result.failure(failure)
        }
        return when (
            val auth = repos.ebtRepository.authorize(EbtAuthorizationRequest(uniqueId, nonce))
        ) {
            is ApiResult.Error -> {
                val msg = auth.formatUserMessage()
                withContext(Dispatchers.Main) { publishLastErrorMessage(msg) }
                Result.failure(BagIdSdkException(msg, auth.cause))
            }
            is ApiResult.Success -> {
                Napier.d(
                    "$logContext: ebt-authorizations OK (transaction token length=${auth.data.transactionToken.length})",
                    tag = "BagIdSdk",
                )
                bleSdk.submitTransactionToken(auth.data.transactionToken).let { submitted ->
                    submitted.fold(
                        onSuccess = {
                            Napier.d(
                                "$logContext: SEC transaction token delivered to tag",
                                tag = "BagIdSdk",
                            )
                            Result.success(Unit)
                        },
                        onFailure = { e ->
                            val msg = e.message ?: "Failed to deliver transaction token to tag"
                            withContext(Dispatchers.Main) { publishLastErrorMessage(msg) }
                            Result.failure(Exception(msg, e))
                        },
                    )
                }
            }
        }
    }

    /**
     * Ensures BLE is still connected to [bleDeviceId] before EBT GATT steps. Reconnects if the link dropped.
     */
    private suspend fun ensureConnectedForBleOps(bleDeviceId: String, logContext: String): Result<Unit> {
        val connected = bleSdk.state.value.connectedDevice
        // Compares trimmed ids case-sensitively, while waitForMergedEbtConnection ignores case.
        if (connected?.deviceId?.trim() == bleDeviceId.trim()) {
            return Result.success(Unit)
        }
        Napier.d(
            "$logContext: reconnecting before BLE ops (still=${connected != null} idMatch=${connected?.deviceId?.trim() == bleDeviceId.trim()})",
            tag = "BagIdSdk",
        )
        reconnectForTransfer(bleDeviceId).onFailure { e ->
            return bleReconnectFailure(e)
        }
        if (waitForMergedEbtConnection(bleDeviceId)) {
            return Result.success(Unit)
        }
        return Result.failure(noBleAfterAuthorizeFailure())
    }

    /**
     * After authorize, confirm GATT for [bleDeviceId] still exists; otherwise [reconnectForTransfer].
     * In both cases waits for the merged EBT connection.
     */
    private suspend fun ensureBleConnectedAfterAuthorize(bleDeviceId: String, logContext: String): Result<Unit> {
        val connected = bleSdk.state.value.connectedDevice
        if (connected == null || connected.deviceId?.trim() != bleDeviceId.trim()) {
            Napier.d(
                "$logContext: reconnecting after authorize (still=${connected != null} idMatch=${connected?.deviceId?.trim() == bleDeviceId.trim()})",
                tag = "BagIdSdk",
            )
            reconnectForTransfer(bleDeviceId).onFailure { e ->
                return bleReconnectFailure(e)
            }
        }
        if (waitForMergedEbtConnection(bleDeviceId)) {
            return Result.success(Unit)
        }
        return Result.failure(noBleAfterAuthorizeFailure())
    }

    /**
     * Suspending wrapper that moves the state write to Dispatchers.Main. A null message clears
     * lastError.
     */
    private suspend fun publishLastError(message: String?) {
        withContext(Dispatchers.Main) { publishLastErrorMessage(message) }
    }

    private fun publishLastErrorMessage(message: String?) {
        _state.update { it.copy(lastError = message) }
    }

    private fun notifyJourneyMappingFailure(mapped: Result<*>) {
        // A success, or an exception without a message, sets lastError to null and clears the
        // earlier error.
        _state.update {
            it.copy(
                lastError = mapped.exceptionOrNull()?.message,
            )
        }
    }

    private fun notifyJourneyError(errText: String) {
        _state.update { it.copy(lastError = errText) }
    }

    private fun notifyAuthorizeFailure(message: String) {
        _state.update { it.copy(lastError = message) }
    }

    /**
     * Sets lastError exactly as publishLastErrorMessage does, without switching dispatcher.
     */
    private fun notifyAttachFailure(msg: String) = publishLastErrorMessage(msg)

    // ────────────────────────── BLE Connect helpers ──────────────────────────

    private suspend fun <T> bleConnectFailure(e: Throwable, fallback: String = MSG_BLE_CONNECT_FAILED): Result<T> {
        publishLastError(e.message)
        return Result.failure(Exception(e.message ?: fallback, e))
    }

    /**
     * Same as bleConnectFailure, with the reconnect fallback text.
     */
    private suspend fun <T> bleReconnectFailure(e: Throwable, fallback: String = MSG_BLE_RECONNECT_FAILED): Result<T> {
        publishLastError(e.message)
        return Result.failure(Exception(e.message ?: fallback, e))
    }

    /**
     * Skips connecting only on an exact id match: untrimmed and case-sensitive. After a connect,
     * success is returned whether or not the merged-connection wait saw the id, so callers re-read
     * connectedDevice.
     */
    private suspend fun connectBleIfNeeded(deviceId: String): Result<Unit> {
        val already = bleSdk.state.value.connectedDevice?.deviceId == deviceId
        if (already) return Result.success(Unit)
        return bleSdk.connect(deviceId).fold(
            onSuccess = {
                waitForMergedEbtConnection(deviceId)
                scheduleConnectedStatusSync()
                Result.success(Unit)
            },
            onFailure = { e ->
                bleConnectFailure<Unit>(e)
            }
        )
    }

    // On a scan cache miss, scans briefly for the device before retrying the connect once.
    private suspend fun reconnectForTransfer(deviceId: String): Result<Unit> {
        val id = deviceId.trim()
        val direct = bleSdk.connect(id)
        if (direct.isSuccess) return direct
        val err = direct.exceptionOrNull()
        // Only a scan-cache miss leads to the scan and retry. Other errors come back as the
        // original result.
        if (err == null || !isScanCacheMiss(err)) return direct

        Napier.w("transferTag reconnect cache miss for $id; scanning briefly before retry", tag = "BagIdSdk")
        // found is null on timeout and false when the scan flow completes without a match. Both
        // fail with the original connect error as the cause.
        val found = withTimeoutOrNull(RECONNECT_SCAN_TIMEOUT_MS) { reconnectForTransferFound(id) }
        if (found != true) {
            return Result.failure(
                IllegalStateException(
                    "Device \"$id\" not found during reconnect scan (12000ms).",
                    err
                )
            )
        }
        // The second connect's result is returned as is, with no further fallback.
        return bleSdk.connect(id)
    }

    /**
     * A timeoutMs below 100 still polls once: for 50, 50 / 100 is 0, which is raised to 1.
     */
    private suspend fun waitForMergedEbtConnection(deviceId: String, timeoutMs: Long = 5_000L): Boolean {
        val normalized = deviceId.trim()
        // Polls every 100 ms, at least once. For example, 5000 ms gives 50 polls, and the check
        // after the loop rechecks once after the last delay.
        val attempts = (timeoutMs / 100L).toInt().coerceAtLeast(1)
        for (i in 0 until attempts) {
            val connected = bleSdk.state.value.connectedDevice
            // Ids match after trimming and ignoring case. connectBleIfNeeded requires an exact match.
            if (connected?.deviceId?.trim().equals(normalized, ignoreCase = true)) {
                return true
            }
            delay(100L)
        }
        return bleSdk.state.value.connectedDevice?.deviceId?.trim()
            .equals(normalized, ignoreCase = true)
    }

    /**
     * Builds the failure text with the BLE layer's trimmed last error in parentheses. For example,
     * a last error of " link lost " gives "No BLE device connected after authorize. (link lost)".
     * A blank or null error adds nothing.
     */
    private fun noBleAfterAuthorizeFailure(): IllegalStateException {
        val bleError = bleSdk.state.value.lastError?.trim()?.takeIf { it.isNotEmpty() }
        val suffix = bleError?.let { " ($it)" }.orEmpty()
        return IllegalStateException("No BLE device connected after authorize.$suffix")
    }

    /**
     * Detection depends on the BLE layer's error text containing this phrase, in any letter case.
     */
    private fun isScanCacheMiss(error: Throwable): Boolean =
        error.message?.contains("not in scan cache", ignoreCase = true) == true

    /**
     * Scans for the id for up to RECONNECT_SCAN_TIMEOUT_MS. A timeout, or a scan that ends without
     * the id, yields the same not-in-scan-cache failure. A hit is recorded as the selected device
     * and connected using the id from the scan event.
     */
    private suspend fun connectEbtAfterScanFallback(deviceId: String): Result<Unit> {
        val found = withTimeoutOrNull(RECONNECT_SCAN_TIMEOUT_MS) { connectEbtAfterScanFallbackFound(deviceId) } as? BagIdScanEvent.DeviceFound
            ?: return Result.failure(
                IllegalStateException("Device \"$deviceId\" not in scan cache. Run scan first.")
            )
        notifyDiscoveredModel(found.device)
        return bleSdk.connect(found.device.deviceId)
    }

    private suspend fun connectEbtAfterScanFallbackFound(deviceId: String): BagIdScanEvent? =
        scanForEbtTags(deviceId).firstOrNull { isDeviceFound(it, deviceId) }

    /**
     * Ids match ignoring case, so the scan event's id may differ in case from the requested one.
     */
    private fun isDeviceFound(
        event: BagIdScanEvent,
        deviceId: String,
    ): Boolean = event is BagIdScanEvent.DeviceFound &&
        event.device.deviceId.equals(deviceId, ignoreCase = true)

    /**
     * True as soon as a matching DeviceFound appears; firstOrNull then cancels collection of the
     * scan flow.
     */
    private suspend fun reconnectForTransferFound(normalizedDeviceId: String): Boolean {
        return bleSdk.scan(normalizedDeviceId).firstOrNull { event ->
            event is BagIdScanEvent.DeviceFound &&
                event.device.deviceId.equals(normalizedDeviceId, ignoreCase = true)
        } != null
    }

    /**
     * Matches the phrase anywhere in the message, ignoring case. A null error or message gives
     * false.
     */
    private fun isNoDeviceConnectedError(error: Throwable?): Boolean =
        error?.message?.contains("No device connected", ignoreCase = true) == true

    /**
     * True when any message in the error's cause chain points to a dropped BLE link,
     * or the error means no device is connected.
     */
    private fun isBleDisconnectError(error: Throwable?): Boolean {
        // Walks the cause chain. For example, Exception("write failed") caused by one with "peer
        // disconnected" joins to "write failed peer disconnected", which matches.
        val text = generateSequence(error) { it.cause }
            .mapNotNull { it.message }
            .joinToString(" ")
        return text.contains("disconnect", ignoreCase = true) ||
            text.contains("not connected", ignoreCase = true) ||
            isNoDeviceConnectedError(error)
    }

    /**
     * Both paths run the same attach step.
     */
    private suspend fun runPostTransferPath(
        path: TransferPath,
        request: TransferTagRequest,
        repos: NetworkRepositories,
        connected: ConnectedEbtDevice,
        devInfo: DeviceInfo,
    ): Result<TransferResult> = when (path) {
        TransferPath.BAGID_DEFAULT, TransferPath.OTHER_VENDOR ->
            runDefaultPostTransferAttach(request, repos, connected, devInfo)
    }

    /**
     * Attaches the baggage to the device at the backend, then schedules a TAG status sync whatever
     * the outcome.
     */
    private suspend fun runDefaultPostTransferAttach(
        request: TransferTagRequest,
        repos: NetworkRepositories,
        connected: ConnectedEbtDevice,
        devInfo: DeviceInfo,
    ): Result<TransferResult> {
        // The device carries a Hubble id only when one was captured before the write; blank ids
        // are dropped.
        val attachDevice = enrichConnectedWithHubbleId(connected)
        when (
            val attach = repos.deviceRepository.attachBaggage(
                DeviceBaggageModel(device = attachDevice.toDeviceModel(), baggageId = request.baggageId)
            )
        ) {
            is ApiResult.Error -> {
                val msg = attach.formatUserMessage()
                withContext(Dispatchers.Main) {
                    notifyAttachFailure(msg)
                }
                scheduleDeviceStatusSync(
                    attachDevice,
                    request.uniqueDeviceId,
                    DeviceModel.DisplayStatus.TAG
                )
                // The transfer itself has already succeeded, so a failed attach still returns
                // success, with pendingRetry set so the caller can offer manual baggage
                // assignment.
                return Result.success(
                    TransferResult(
                        bleWriteSuccess = true,
                        attachmentSuccess = false,
                        pendingRetry = true,
                        device = devInfo,
                    )
                )
            }
            is ApiResult.Success -> Unit
        }

        scheduleDeviceStatusSync(
            attachDevice,
            request.uniqueDeviceId,
            DeviceModel.DisplayStatus.TAG
        )

        return Result.success(
            TransferResult(
                bleWriteSuccess = true,
                attachmentSuccess = true,
                pendingRetry = false,
                device = devInfo,
            )
        )
    }

    /**
     * Returns null when the nonce passes EbtAuthorizeNonce validation. Otherwise it publishes the
     * message as lastError on Main and returns it as a BagIdSdkException.
     */
    private suspend fun failAuthorizeNonceOrNull(nonce: String): BagIdSdkException? {
        val message = EbtAuthorizeNonce.validationMessageOrNull(nonce) ?: return null
        Napier.w("authorize: invalid device nonce for backend: $message", tag = "BagIdSdk")
        withContext(Dispatchers.Main) {
            notifyAuthorizeFailure(message)
        }
        return BagIdSdkException(message, null)
    }

    /**
     * Tags that cannot take Hubble setup pass straight through.
     */
    private suspend fun ensureHubbleProvisionedForTransfer(connected: ConnectedEbtDevice): Result<Unit> {
        if (!connectedSupportsHubbleSetup(connected)) return Result.success(Unit)
        val pre = bleSdk.isHubbleProvisioned()
        pre.exceptionOrNull()?.let { e ->
            // If status read fails, do not hard-block transfer on diagnostics noise.
            Napier.w(
                "transferTag: HBS status read failed (${e.message}); continuing transfer",
                tag = "BagIdSdk",
            )
            return Result.success(Unit)
        }
        // A readable false blocks the transfer with HubbleSetupRequiredException; true lets it
        // continue.
        return if (pre.getOrThrow()) Result.success(Unit) else Result.failure(HubbleSetupRequiredException())
    }

    /** BLE v2.1 tag whose firmware supports reading the Hubble id. */
    private fun connectedSupportsHubbleSetup(connected: ConnectedEbtDevice): Boolean {
        // Any identity other than BLE v2.1, or a missing firmware version, counts as unsupported.
        if (connected.identity !is EbtTagIdentity.BagIdBleV21) return false
        val fw = connected.firmwareVersion ?: return false
        return fw.supportsHubbleIdRead()
    }

    /**
     * For a BLE v2.0 tag with airline sharing consent, allocates a Hubble id on the backend and
     * returns the device carrying it; otherwise, or when allocation fails, returns [connected] unchanged.
     */
    private suspend fun maybeBackendRegisterHubbleForBleV20Transfer(
        connected: ConnectedEbtDevice,
        airlineSharingConsent: Boolean,
        uniqueDeviceId: String,
        repos: NetworkRepositories,
    ): ConnectedEbtDevice {
        // Only the BLE v2.0 BagId identity is handled here; v2.1 tags go through
        // ensureHubbleProvisionedForTransfer.
        if (connected.identity !is EbtTagIdentity.BagId) return connected
        if (!airlineSharingConsent) {
            Napier.d(
                "transferTag: BLE v2.0 without sharing consent — skip backend Hubble register",
                tag = "BagIdSdk",
            )
            return connected
        }

        Napier.d(
            "transferTag: BLE v2.0 sharing consent — backend Hubble allocate (no tag provision)",
            tag = "BagIdSdk",
        )
        return when (val allocated = repos.deviceRepository.allocateHubbleProvision(uniqueDeviceId)) {
            is ApiResult.Success -> {
                // The id is trimmed and lowercased before it is put on the device.
                val id = allocated.data.hubbleDeviceId.trim().lowercase()
                Napier.d(
                    "transferTag: backend Hubble register ok (hubbleDeviceId ${id.length} hex chars)",
                    tag = "BagIdSdk",
                )
                connected.copy(hubbleDeviceId = id)
            }
            is ApiResult.Error -> {
                // 409: already provisioned; continue with the device as it is.
                if (allocated.httpCode == 409) {
                    Napier.d(
                        "transferTag: Hubble already provisioned on tag (409) — continue without attach hubbleDeviceId",
                        tag = "BagIdSdk",
                    )
                } else {
                    Napier.w(
                        "transferTag: backend Hubble allocate failed (${allocated.formatUserMessage()}) — continuing transfer",
                        tag = "BagIdSdk",
                    )
                }
                connected
            }
        }
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    private suspend fun awaitConnectedAfterAuthorize(deviceId: String): ConnectedEbtDevice? {
        val snap = bleSdk.state.value
        if (snap.connectedDevice?.deviceId?.trim() == deviceId.trim()) {
            val merged = waitForMergedEbtConnection(deviceId)
            return if (merged) bleSdk.state.value.connectedDevice else null
        }
        val connectResult = bleSdk.connect(deviceId)
        if (connectResult.isFailure) return null
        val merged = waitForMergedEbtConnection(deviceId)
        return if (merged) bleSdk.state.value.connectedDevice else null
    }

    /**
     * Throws IllegalStateException through check when configure has not run.
     */
    private fun ensureConfigured() {
        check(config != null) { "BagIdSdk.configure() must be called before using the SDK." }
    }

    /**
     * Schedules a backend status sync for the currently connected tag, if there is one.
     */
    private fun scheduleConnectedStatusSync(
        backendDeviceGuid: String? = null,
        displayStatus: DeviceModel.DisplayStatus? = null,
    ) {
        val connected = bleSdk.state.value.connectedDevice
        if (connected != null) {
            scheduleDeviceStatusSync(connected, backendDeviceGuid, displayStatus)
        }
    }

    /**
     * Returns at once. The repositories are captured now and the sync runs later in scope, so a
     * clearSession after scheduling does not stop it. Without repositories, the sync is skipped
     * with a warning.
     */
    internal fun scheduleDeviceStatusSync(
        connected: ConnectedEbtDevice,
        backendDeviceGuid: String? = null,
        displayStatus: DeviceModel.DisplayStatus? = null,
    ) {
        val repos = networkRepositories ?: run {
            Napier.w("device status sync skipped: SDK not initialized", tag = "BagIdSdk")
            return
        }
        val device = connected.toStatusSyncDeviceModel(backendDeviceGuid, displayStatus)
        // Used only in log lines. "?" appears when the model has no guid, uniqueID or mac.
        val identity = device.guid ?: device.uniqueID ?: device.mac ?: "?"
        scope.launch {
            deviceStatusSyncTask(repos, device, identity)
        }
    }

    private suspend fun deviceStatusSyncTask(repos: NetworkRepositories, device: DeviceModel, identity: String) {
        // A failed sync is only logged; the BLE operation that scheduled it has already finished.
        when (val synced = repos.deviceRepository.syncDeviceStatus(device)) {
            is ApiResult.Success -> Napier.d("device status sync OK ($identity)", tag = "BagIdSdk")
            is ApiResult.Error ->
                Napier.w("device status sync failed ($identity): ${synced.formatUserMessage()}", tag = "BagIdSdk")
        }
    }

    /**
     * Runs in the init collector on Dispatchers.Default for each BLE state it receives. Listeners
     * get the raw BLE state before the facade state is updated.
     */
    private fun mergeBleIntoFacadeState(deviceState: EbtBleDeviceState) {
        hostListeners.value.forEach { it.onEbtBleDeviceStateChanged(deviceState) }
        // identifiedEbtTagIdentity keeps the previous value when no device is connected, so the
        // last identified tag outlives a disconnect, while connectedDevice and lastError are replaced
        // every time.
        _state.update { prev ->
            prev.copy(
                connectedDevice = deviceState.connectedDevice?.toFacadeDeviceInfo(),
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
    private enum class TransferPath {
        /** BAGID: connect → baggage attach. */
        BAGID_DEFAULT,
        /** Other vendor — same default post-transfer attach as BAGID. */
        OTHER_VENDOR,
    }

    /**
     * Outcome of one custody-proof step: completed, retry with new hints, or failed.
     */
    private sealed interface CustodyProofStep {
        /**
         * Carries the hints and the error text for the next prompt.
         */
        data class Retry(val hints: CustodyHints, val lastError: String) : CustodyProofStep
        /**
         * The lock no longer needs proof.
         */
        data object Completed : CustodyProofStep
        /**
         * Ends the custody loop with the given error.
         */
        data class Failed(val error: Throwable) : CustodyProofStep
    }

    /**
     * Runs when the object is first used. Because StateFlow conflates, collectors receive the
     * current value at once and may skip rapid intermediate values.
     */
    init {
        // Mirror BLE tag state into the facade state
        scope.launch {
            // Each BLE state update passes through mergeBleIntoFacadeState, which also overwrites
            // lastError with the BLE layer's value.
            bleSdk.state.collect { mergeBleIntoFacadeState(it) }
        }
        // Forward facade state changes to the registered host listeners
        scope.launch {
            // The listener set is read at each emission, so a listener added later starts
            // receiving updates from the next change.
            state.collect { newState -> hostListeners.value.forEach { it.onBagIdStateChanged(newState) } }
        }
    }
}
