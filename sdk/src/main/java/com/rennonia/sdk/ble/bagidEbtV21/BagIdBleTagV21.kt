/*
 * Implements a BLE 2.1 bag-tag client. Scanning turns the classified advertisement stream into
 * scan events and records peers in the discovered-peers registry. `connect` looks up a recorded
 * peer, opens a `DeviceSession`, reads device details and publishes them in `state`. A background
 * observer closes a dropped link after a 2000 ms grace period. `connect`, `disconnect` and
 * `withSession` serialize on `opMutex` and share `session`, the two jobs and `_state`, so a device
 * must be connected before any session-based operation can succeed.
 */
package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.bagidEbt.BleAuthHandshakeMock
import com.rennonia.sdk.ble.bagidEbt.IBagIdBleTag
import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.ConnectedEbtDevice
import com.rennonia.sdk.ble.bagidEbt.domain.EbtBleDeviceState
import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession
import com.rennonia.sdk.ble.bagidEbtV21.communication.KableBleClient
import com.rennonia.sdk.ble.discovery.EbtBleClassifiedAdvertisement
import com.rennonia.sdk.ble.discovery.classifiedAdvertisementsToScanEvents
import com.rennonia.sdk.ble.discovery.EbtBleDiscoveredPeersRegistry
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.ble.domain.bagIdModelOrNull
import com.rennonia.sdk.models.ticket.EbtTicket
import com.rennonia.sdk.network.BagIdSdkSession
import com.juul.kable.State

import io.github.aakira.napier.Napier

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.launch

/**
 * Passed as the Napier tag to the scan-event mapping; the other log calls in this class spell out
 * the same string directly.
 */
private const val TAG = "BLE_SDK_V21"

/**
 * BAGID BLE 2.1 implementation of [IBagIdBleTag] (secure channel / SEC stack).
 *
 * **Scanner-only:** discovery feeds [connect] via [EbtBleDiscoveredPeersRegistry].
 *
 * @param bleClient BLE communication client
 * @param classifiedAdvertisements Classified ADV stream from scanning
 * @param peersRegistry In-memory cache of discovered peers
 * @param scope Coroutine scope for disconnect observer + cleanup
 */
public class BagIdBleTagV21 internal constructor(
    private val bleClient: KableBleClient,
    private val classifiedAdvertisements: Flow<EbtBleClassifiedAdvertisement>,
    private val peersRegistry: EbtBleDiscoveredPeersRegistry,
    private val scope: CoroutineScope,
) : IBagIdBleTag {

    /**
     * Starts with no connected device and no error; `connect` fills `connectedDevice`, and failed
     * operations or reads fill `lastError`.
     */
    private val _state = MutableStateFlow(EbtBleDeviceState(null, null))
    override val state: StateFlow<EbtBleDeviceState> = _state.asStateFlow()

    /**
     * Kotlin's `Mutex` is not reentrant, so code running inside `withSession` must not call
     * `connect`, `disconnect` or `withSession` again, or it suspends forever on its own lock.
     */
    private val opMutex = Mutex()
    /**
     * Non-null only while a link is owned; the disconnect observer uses identity (`===`) on this
     * field to tell whether its session is still the current one.
     */
    private var session: DeviceSession? = null
    private var disconnectObserverJob: Job? = null
    /**
     * Delayed teardown started by the observer; `connect` and `disconnect` cancel it before
     * touching `session`.
     */
    private var pendingDisconnectJob: Job? = null

    /**
     * The filter accepts every classified advertisement, so all discovered peers are emitted.
     */
    override fun scan(): Flow<BagIdScanEvent> =
        classifiedAdvertisementsToScanEvents(
            classifiedAdvertisements = classifiedAdvertisements,
            peersRegistry = peersRegistry,
            filter = { true },
            napierTag = TAG,
        )

    /**
     * Compares ids exactly, case-sensitive and untrimmed, whereas `connect` trims the id and
     * matches the connected device ignoring case.
     */
    override fun scan(deviceId: String): Flow<BagIdScanEvent> =
        classifiedAdvertisementsToScanEvents(
            classifiedAdvertisements = classifiedAdvertisements,
            peersRegistry = peersRegistry,
            filter = { it.deviceId == deviceId },
            napierTag = TAG,
        )

    override suspend fun connect(deviceId: String): Result<Unit> = runCatching {
        opMutex.withLock {
            connectLocked(deviceId)
        }
    }.map { }

    @Suppress("DEPRECATION")
    private suspend fun connectLocked(deviceId: String): DeviceSession {
        val id = deviceId.trim()
        val existing = session
        if (existing != null && existing.peripheralState.value is State.Connected) {
            // A live session is reused unless the state names a different device.
            val connected = _state.value.connectedDevice
            // Example: state holds "AB12" and the caller passes " ab12 "; trimming gives "ab12",
            // the case-insensitive match succeeds and the live session is returned without
            // reconnecting.
            if (connected == null || connected.deviceId.equals(id, ignoreCase = true)) {
                Napier.d("V21 connect: reusing live session for $id", tag = "BLE_SDK_V21")
                return existing
            }
        }
        // A session still `Connecting` is returned when the state names the same device. A dropped
        // one, inside the 2000 ms grace window, is closed below and a new link is opened.
        val current = session
        if (current != null && current.peripheralState.value is State.Connecting &&
            _state.value.connectedDevice?.deviceId?.equals(id, ignoreCase = true) == true
        ) {
            return current
        }
        // The grace-period job is cancelled first so only this path closes the old session. A
        // close error is logged, not thrown, so the new connect still goes ahead.
        session?.let { prev ->
            pendingDisconnectJob?.cancel()
            pendingDisconnectJob = null
            runCatching { prev.close() }.onFailure { e ->
                Napier.e("Error closing existing session: ${e.message}", tag = "BLE_SDK_V21")
            }
            session = null
            _state.update { it.copy(connectedDevice = null) }
        }

        val discovered = peersRegistry.get(id)
        // The snapshot only feeds the error message when the lookup misses.
        val cached = peersRegistry.snapshotCachedIds()
        if (discovered == null) {
            Napier.e(
                "connect V21: unknown deviceId=\"$id\" (${cached.size} cached key(s))",
                tag = "BLE_SDK_V21",
            )
            // At most eight cached IDs are listed; with 12 cached the text reads "(12 cached);
            // IDs: " followed by the first eight.
            val hint = buildString {
                append("Device \"$id\" not in scan cache (${cached.size} cached)")
                if (cached.isNotEmpty()) {
                    append("; IDs: ")
                    append(cached.take(8).joinToString(", "))
                }
                append(". Use BagIdBleHost; scan again if cache is empty.")
            }
            error(hint)
        }
        // Only `BagIdBleV21` identities pass; the other branches throw, and `runCatching` in
        // `connect` turns that into a failed Result.
        when (discovered.device.identity) {
            is EbtTagIdentity.BagId -> error(
                "This peripheral is BagID BLE 2.0. Use BagIdSdk.connectEbt(\"$id\") (same façade).",
            )
            is EbtTagIdentity.OtherVendor -> error(
                "Unsupported EBT identity for this BLE stack: ${discovered.device.identity}.",
            )
            is EbtTagIdentity.BagIdBleV21 -> Unit
        }

        // Checked before `bleClient.connect`, so a missing chain fails without opening a link.
        val sdkChain = BagIdSdkSession.clientCertificateChainDer
        check(sdkChain != null && sdkChain.isNotEmpty()) {
            "BagID BLE 2.1 requires a client certificate chain. Complete BagIdSdk.initialize before connect."
        }

        val newSession = bleClient.connect(discovered.advertisement)

        // A failed read yields null and logs a warning instead of failing the connect. Each
        // failure overwrites `state.lastError`.
        val firmwareVersion = tryRead("firmware version") {
            readFirmwareVersion(newSession)
        }
        val batteryLevel = tryRead("battery level") {
            readBatteryLife(newSession)
        }
        // The model drives how the serial number is read; it falls back to `BAGID_GO` when the
        // identity yields none.
        val reportedModel = discovered.device.identity.bagIdModelOrNull() ?: BagIdDeviceType.BAGID_GO
        val serialNumber = tryRead("serial number") {
            readSerialNumber(newSession, reportedModel)
        }
        val uuid = tryRead("uuid") {
            readUuid(newSession)
        }

        // Assigned only after the reads. Those cannot throw, because `tryRead` swallows their
        // failures.
        session = newSession
        // Setting `lastError = null` also clears any message that `tryRead` stored during the reads
        // above.
        _state.update { current ->
            current.copy(
                connectedDevice = ConnectedEbtDevice(
                    uuid = uuid ?: "N/A",
                    deviceId = discovered.device.deviceId,
                    identity = discovered.device.identity as EbtTagIdentity.BagIdBleV21,
                    batteryLevel = batteryLevel,
                    firmwareVersion = firmwareVersion,
                    serialNumber = serialNumber,
                    advertisedUniqueId = discovered.device.advertisedUniqueId,
                ),
                lastError = null,
            )
        }

        // The previous observer and any pending teardown belong to an older session and are
        // stopped before a new observer is started.
        disconnectObserverJob?.cancel()
        pendingDisconnectJob?.cancel()
        pendingDisconnectJob = null
        // Runs in the injected scope, not the caller's coroutine. Each non-Connected emission
        // while this session is current cancels and restarts the 2000 ms timer.
        disconnectObserverJob = scope.launch {
            newSession.peripheralState.collect { peripheralState ->
                if (peripheralState !is State.Connected && session === newSession) {
                    Napier.d("Peripheral $deviceId disconnected: $peripheralState", tag = "BLE_SDK_V21")
                    pendingDisconnectJob?.cancel()
                    pendingDisconnectJob = scope.launch {
                        kotlinx.coroutines.delay(2000)
                        // Re-checked after the delay: if `connect` or `disconnect` replaced or
                        // cleared `session` meanwhile, the teardown does nothing.
                        if (session === newSession) {
                            try {
                                runCatching { newSession.close() }.onFailure { e ->
                                    // A cancel from connect or disconnect ends the teardown and leaves their session alone.
                                    if (e is CancellationException) throw e
                                    Napier.e("Error closing lost session: ${e.message}", tag = "BLE_SDK_V21")
                                }
                                // Clearing `session` makes later `withSession` calls fail with "No
                                // device connected" until `connect` runs again.
                                session = null
                                _state.update {
                                    it.copy(connectedDevice = null, lastError = "Device disconnected")
                                }
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                Napier.e("Error disconnecting: ${e.message}", tag = "BLE_SDK_V21")
                            } finally {
                                // Runs even when the job is cancelled, so the field never keeps a
                                // finished job.
                                pendingDisconnectJob = null
                            }
                        }
                    }
                }
            }
        }
        return newSession
    }

    /**
     * A failure is reported both through the returned Result and through `state.lastError`.
     */
    override suspend fun disconnect(): Result<Unit> = runCatching {
        opMutex.withLock {
            disconnectLocked()
        }
    }.onFailure { err ->
        _state.update { it.copy(lastError = err.message) }
        Napier.e("V21 failed to disconnect: ${err.message}", tag = "BLE_SDK_V21")
    }

    private suspend fun disconnectLocked() {
        // Clears the shared handshake state before the session is closed.
        BleAuthHandshakeMock.clear()
        pendingDisconnectJob?.cancel()
        pendingDisconnectJob = null
        // Stopping the observer before `close` keeps it from reacting to the state change that
        // closing causes.
        disconnectObserverJob?.cancel()
        disconnectObserverJob = null
        // A close error is held back so `session` and `state` are still cleared. It is rethrown
        // afterwards, so `disconnect` fails and its `onFailure` writes the message back into the
        // just-cleared `lastError`.
        val closeError = runCatching { session?.close() }.exceptionOrNull()
        session = null
        _state.update { it.copy(connectedDevice = null, lastError = null) }
        if (closeError != null) {
            Napier.e("V21 error closing BLE session: ${closeError.message}", tag = "BLE_SDK_V21")
            throw closeError
        }
    }

    override suspend fun writeTicket(ticket: EbtTicket, transferLogLabel: String?): Result<Unit> =
        runOperation("write ticket") {
            // writeTicketBlock takes the session itself; opMutex is not reentrant.
            writeTicketBlock(ticket, transferLogLabel)
        }

    /**
     * Repeats the chain check from `connect` because the chain in `BagIdSdkSession` is read again
     * at handshake time; its byte size is only logged.
     */
    override suspend fun prepareEbtAuthorization(): Result<Unit> = runOperation("SEC establishment for authorize") {
        val sdkChain = BagIdSdkSession.clientCertificateChainDer
        check(sdkChain != null && sdkChain.isNotEmpty()) {
            "BagID BLE 2.1 requires a client certificate chain. Complete BagIdSdk.initialize first."
        }
        Napier.i(
            "BLE V21: SEC handshake before authorize (chain ${sdkChain.size} B)",
            tag = "BLE_SDK_V21",
        )
        // The action is built with the chain and then run against the current session under
        // `opMutex`.
        withSession(prepareEbtAuthorizationAction(sdkChain))
    }

    override suspend fun submitTransactionToken(transactionToken: String): Result<Unit> =
        runOperation("submit SEC transaction token") {
            // The token is forwarded unchanged to the session block; a missing session fails
            // through `withSession`.
            withSession { submitTransactionTokenBlock(it, transactionToken) }
        }

    override suspend fun blankDisplay(): Result<Unit> = runOperation("blank display") {
        withSession { it.blankScreen() }
    }

    override suspend fun hideTicketDisplay(): Result<Unit> = runOperation("hide ticket display") {
        withSession(hideTicketDisplayAction)
    }

    override suspend fun restoreTicketDisplay(): Result<Unit> = runOperation("restore ticket display") {
        withSession(restoreTicketDisplayAction)
    }

    override suspend fun readBattery(): Result<Int> = runOperation("read battery") {
        withSession(readBatteryAction)
    }

    override suspend fun readFirmware(): Result<String> = runOperation("read firmware") {
        withSession(readFirmwareAction)
    }

    override suspend fun readRfidTid(): Result<String> = runOperation("read RFID TID") {
        withSession(readRfidTidAction)
    }

    override suspend fun readHubbleId(): Result<String> = runOperation("read Hubble ID") {
        withSession(readHubbleIdAction)
    }

    override suspend fun isHubbleProvisioned(): Result<Boolean> =
        runOperation("read Hubble provision status") {
            withSession(isHubbleProvisionedAction)
        }

    override suspend fun writeHubbleProvision(blob: ByteArray): Result<Unit> =
        runOperation("write Hubble provision") {
            // The provisioning blob is passed through as given; no length or content check happens
            // here.
            withSession { writeHubbleProvisionBlock(it, blob) }
        }

    override suspend fun sendNametag(header: String, imageBytes: ByteArray): Result<Unit> =
        runOperation("send nametag") {
            // The header and image bytes are bound into the action before the session lock is
            // taken.
            withSession(sendNametagAction(header, imageBytes))
        }

    /**
     * A failure stores its message in `state.lastError` and logs it. Success leaves any earlier error
     * in place.
     */
    private suspend fun <T> runOperation(opName: String, block: suspend () -> T): Result<T> =
        runCatching {
            // Failures of the block, including "No device connected" from `withSession`, end up in
            // the Result rather than propagating.
            block()
        }.onFailure { err ->
            _state.update { it.copy(lastError = err.message) }
            Napier.e("V21 failed to $opName: ${err.message}", tag = "BLE_SDK_V21")
        }

    /**
     * Returns null on failure instead of throwing, and stores the failure message in
     * `state.lastError`.
     */
    private suspend fun <T> tryRead(operation: String, block: suspend () -> T): T? {
        val result = runCatching { block() }
        val error = result.exceptionOrNull()
        if (error != null) {
            Napier.w("V21 could not read $operation: ${error.message}", tag = "BLE_SDK_V21")
            _state.update { it.copy(lastError = error.message) }
        }
        // Null means either a failed read or a block that itself returned null; callers cannot
        // tell them apart.
        return result.getOrNull()
    }

    /**
     * Holds `opMutex` for the whole block, so device operations never overlap with each other or
     * with `connect` and `disconnect`. `error` throws `IllegalStateException` when no session
     * exists.
     */
    internal suspend fun <T> withSession(block: suspend (DeviceSession) -> T): T =
        opMutex.withLock {
            val currentSession = session ?: error("No device connected. Call connect() first.")
            block(currentSession)
        }
}
