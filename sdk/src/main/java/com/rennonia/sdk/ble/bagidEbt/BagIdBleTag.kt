/*
 * Drives a BLE 2.0 BagID tag. Classified advertisements become scan events, and connect opens a
 * DeviceSession through KableBleClient for a peer already held in the discovered-peers registry.
 * It then reads the tag's metadata and publishes the connected device and the last error through a
 * StateFlow. Connect, disconnect, the disconnect handler and every session-using operation run
 * under one Mutex, and a job launched on the supplied scope watches the peripheral state so it can
 * drop the session when the link falls after being up. The expected order is scan, then connect,
 * then session operations; calls that need BLE 2.1 fail at once.
 */
package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.bagidEbt.communication.DeviceSession
import com.rennonia.sdk.ble.bagidEbt.communication.KableBleClient
import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.ConnectedEbtDevice
import com.rennonia.sdk.ble.bagidEbt.domain.EbtBleDeviceState
import com.rennonia.sdk.ble.bagidEbt.domain.FirmwareVersion
import com.rennonia.sdk.ble.discovery.EbtBleClassifiedAdvertisement
import com.rennonia.sdk.ble.discovery.EbtBleDiscoveredPeer
import com.rennonia.sdk.ble.discovery.EbtBleDiscoveredPeersRegistry
import com.rennonia.sdk.ble.discovery.classifiedAdvertisementsToScanEvents
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.ble.domain.bagIdModelOrNull
import com.rennonia.sdk.models.ticket.EbtTicket
import com.rennonia.sdk.network.BagIdSdkSession
import com.juul.kable.State
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * BagID BLE 2.0 tag engine.
 */
class BagIdBleTag internal constructor(
    private val bleClient: KableBleClient,
    private val classifiedAdvertisements: Flow<EbtBleClassifiedAdvertisement>,
    private val peersRegistry: EbtBleDiscoveredPeersRegistry,
    internal val scope: CoroutineScope,
) : IBagIdBleTag {

    /**
     * Starts with both fields null. A completed connect sets connectedDevice and clears lastError,
     * while failed operations, failed metadata reads and unexpected disconnects set lastError.
     */
    private val _state = MutableStateFlow(EbtBleDeviceState(null, null))
    override val state: StateFlow<EbtBleDeviceState> = _state.asStateFlow()

    // Serializes connect() / disconnect() / read / write so they cannot interleave.
    private val opMutex = Mutex()

    /**
     * The single open session. It is read and replaced only while opMutex is held, and compared by
     * identity in handleUnexpectedDisconnect so events from a superseded session are ignored.
     */
    private var session: DeviceSession? = null
    /**
     * Collects the current session's peripheralState; it is cancelled and replaced on each new
     * connect and cancelled on disconnect.
     */
    private var disconnectObserverJob: Job? = null
    /**
     * Cancelled and cleared both when a new disconnect observer starts and in disconnectLocked, so
     * no earlier pending work outlives a reconnect or an explicit disconnect.
     */
    internal var pendingDisconnectJob: Job? = null

    // ============ Scanning ============

    /**
     * Scans for nearby BagID BLE devices.
     *
     * @return Flow of scan events.
     */
    override fun scan(): Flow<BagIdScanEvent> = classifiedAdvertisementsToScanEvents(
        classifiedAdvertisements = classifiedAdvertisements,
        peersRegistry = peersRegistry,
        filter = { true },
        napierTag = "BLE_SDK",
    )

    /**
     * Scans for a specific BagID device to identify it before connecting.
     *
     * @param deviceId The id of the device to find.
     * @return Flow of scan events for the matching device only.
     */
    override fun scan(deviceId: String): Flow<BagIdScanEvent> = classifiedAdvertisementsToScanEvents(
        classifiedAdvertisements = classifiedAdvertisements,
        peersRegistry = peersRegistry,
        filter = { ad -> ad.deviceId == deviceId },
        napierTag = "BLE_SDK",
    )

    // ============ Connection Management ============

    /**
     * Connects to a BagID BLE 2.0 device and reads device metadata (firmware, battery, serial, uuid).
     * Returns failure if the device is unknown, not a BLE 2.0 tag, or the connection fails.
     */
    override suspend fun connect(deviceId: String): Result<Unit> = runCatching {
        // Lookup, identity and BLE connect failures all become Result.failure here; unlike
        // runOperation, this path does not write lastError. The map drops the returned session.
        opMutex.withLock { connectLocked(deviceId) }
    }.map { Unit }

    /**
     * If a session exists and the published deviceId matches the trimmed id ignoring case, that
     * session is returned unchanged. For example, connect(" ab12 ") after connecting "AB12" opens
     * nothing new. Any other session is closed first, so at most one is held.
     */
    private suspend fun connectLocked(deviceId: String): DeviceSession {
        // Only the lookup uses the trimmed id; the untrimmed deviceId reaches the observer, where
        // it only appears in a log message.
        val lookupId = deviceId.trim()
        session?.takeIf { _state.value.connectedDevice?.deviceId?.equals(lookupId, ignoreCase = true) == true }
            ?.let { return it }
        // Closing happens before the peer lookup, so a failed lookup or identity check still
        // leaves the earlier device disconnected.
        closeExistingSessionIfAny()

        val peer = resolvePeerOrThrow(lookupId)
        ensureBagIdBle20Identity(peer.device.identity, lookupId)
        logClientCertificateForMockConnect()

        // If this throws, session stays null and connectedDevice stays cleared by
        // closeExistingSessionIfAny.
        val newSession = bleClient.connect(peer.advertisement)
        // Each read goes through tryRead, so a failed read yields a null field instead of failing
        // the connect.
        val metadata = readConnectedDeviceMetadata(newSession, peer)
        session = newSession
        publishConnectedDevice(peer, metadata)
        // Started after session is assigned, so the identity check in handleUnexpectedDisconnect
        // matches this session.
        startDisconnectObserver(newSession, deviceId)
        return newSession
    }

    private suspend fun closeExistingSessionIfAny() {
        val existing = session ?: return
        // A failing close is logged and swallowed so a broken old link cannot block the new
        // connect; session and connectedDevice are cleared either way, and lastError is left
        // untouched.
        runCatching { existing.close() }.onFailure { error ->
            Napier.e("Error closing existing session: ${error.message}", tag = "BLE_SDK")
        }
        session = null
        _state.update { it.copy(connectedDevice = null) }
    }

    private suspend fun resolvePeerOrThrow(lookupId: String): EbtBleDiscoveredPeer {
        // Only peers already recorded by scanning can be connected; a miss throws after logging
        // how many ids are cached.
        peersRegistry.get(lookupId)?.let { return it }
        val cachedIds = peersRegistry.snapshotCachedIds()
        Napier.e(
            "connect: unknown deviceId=\"$lookupId\" (${cachedIds.size} cached key(s))",
            tag = "BLE_SDK",
        )
        error(unknownDeviceConnectMessage(lookupId, cachedIds))
    }

    private fun unknownDeviceConnectMessage(lookupId: String, cachedIds: List<String>): String = buildString {
        append("Device \"$lookupId\" not in scan cache (${cachedIds.size} cached)")
        // At most 8 ids are listed; with 12 cached, the message shows the first 8 and the count
        // 12.
        if (cachedIds.isNotEmpty()) append("; IDs: ${cachedIds.take(8).joinToString(", ")}")
        append(". Use BagIdBleHost singleton BLE stack; scan again if cache is empty.")
    }

    private fun ensureBagIdBle20Identity(identity: EbtTagIdentity, lookupId: String) {
        // Only EbtTagIdentity.BagId passes. BLE 2.1 and other-vendor identities throw before any
        // BLE connection is opened.
        when (identity) {
            is EbtTagIdentity.BagId -> Unit
            is EbtTagIdentity.BagIdBleV21 -> error(
                "This peripheral is BagID BLE 2.1. Use BagIdSdk.connectEbt(\"$lookupId\") (common façade).",
            )
            is EbtTagIdentity.OtherVendor -> error(
                "Unsupported EBT identity for this BLE stack: $identity.",
            )
        }
    }

    /**
     * Only logs whether a client certificate chain is present; the bytes are not handed to the
     * session. A null or empty chain takes the second message.
     */
    private fun logClientCertificateForMockConnect() {
        val chain = BagIdSdkSession.clientCertificateChainDer
        if (chain != null && chain.isNotEmpty()) {
            Napier.d("BLE mock: would send client certificate chain (${chain.size} bytes DER) to tag", tag = "BLE_SDK")
        } else {
            Napier.d(
                "BLE mock: no HTTP-issued client cert in session (complete BagIdSdk.initialize before expecting real cert handshake).",
                tag = "BLE_SDK",
            )
        }
    }

    private suspend fun readConnectedDeviceMetadata(
        newSession: DeviceSession,
        peer: EbtBleDiscoveredPeer,
    ): ConnectedDeviceMetadata {
        // Falls back to BAGID_GO when the identity yields no BagID model; the serial read depends
        // on this model.
        val serialModel = peer.device.identity.bagIdModelOrNull() ?: BagIdDeviceType.BAGID_GO
        // The reads run one after another: firmware, battery, serial, then uuid.
        return ConnectedDeviceMetadata(
            firmwareVersion = tryRead("firmware version") { newSession.readFirmwareVersion() },
            batteryLevel = tryRead("battery level") { newSession.readBatteryLevel() },
            serialNumber = tryRead("serial number") { newSession.readSerialNumber(serialModel) },
            uuid = tryRead("uuid") { newSession.readUuid() },
        )
    }

    private fun publishConnectedDevice(peer: EbtBleDiscoveredPeer, metadata: ConnectedDeviceMetadata) {
        // A missing uuid is shown as "N/A" while the other failed reads stay null. lastError is
        // cleared here, erasing any error tryRead set during this connect.
        _state.update {
            it.copy(
                connectedDevice = ConnectedEbtDevice(
                    uuid = metadata.uuid ?: "N/A",
                    deviceId = peer.device.deviceId,
                    identity = peer.device.identity,
                    batteryLevel = metadata.batteryLevel,
                    firmwareVersion = metadata.firmwareVersion,
                    serialNumber = metadata.serialNumber,
                    advertisedUniqueId = peer.device.advertisedUniqueId,
                ),
                lastError = null,
            )
        }
    }

    /**
     * Cancelling the old observer stops a stale session from being watched. The new job runs in
     * scope and outlives the connect call.
     */
    private fun startDisconnectObserver(newSession: DeviceSession, deviceId: String) {
        disconnectObserverJob?.cancel()
        pendingDisconnectJob?.cancel()
        pendingDisconnectJob = null
        disconnectObserverJob = scope.launch {
            observeUnexpectedDisconnect(newSession, deviceId)
        }
    }

    private suspend fun observeUnexpectedDisconnect(
        newSession: DeviceSession,
        deviceId: String,
    ) {
        // Disconnected or Disconnecting seen before any Connected is ignored, so only a drop after
        // the link was up counts. A Disconnecting followed by Disconnected calls the handler
        // twice; the second call finds the session already cleared and returns.
        var sawConnected = false
        newSession.peripheralState.collect { peripheralState ->
            when (peripheralState) {
                is State.Connected -> sawConnected = true
                is State.Disconnected, is State.Disconnecting -> {
                    if (sawConnected) handleUnexpectedDisconnect(newSession, deviceId)
                }
                else -> Unit
            }
        }
    }

    internal suspend fun handleUnexpectedDisconnect(newSession: DeviceSession, deviceId: String) {
        opMutex.withLock {
            // If disconnect or a reconnect already replaced or cleared the session, the event is
            // stale and nothing changes.
            if (session !== newSession) return@withLock
            // If Kable already reports Connected again, the disconnect was transient.
            if (newSession.peripheralState.value is State.Connected) {
                Napier.d("V20 disconnect was transient; keeping session", tag = "BLE_SDK")
                return@withLock
            }
            Napier.w("Device $deviceId disconnected unexpectedly", tag = "BLE_SDK")
            // With session cleared, later withSession calls fail with "No device connected" until
            // connect runs again.
            session = null
            _state.update {
                it.copy(
                    connectedDevice = null,
                    lastError = "Device disconnected unexpectedly",
                )
            }
        }
    }

    /**
     * Null in any field means that read failed during connect.
     */
    private data class ConnectedDeviceMetadata(
        val firmwareVersion: FirmwareVersion?,
        val batteryLevel: Int?,
        val serialNumber: String?,
        val uuid: String?,
    )

    /** Records a mock nonce for the current connection; always succeeds. */
    override suspend fun prepareEbtAuthorization(): Result<Unit> {
        /**
         * Touches neither the session nor the mutex, so it succeeds even with no device connected.
         */
        BleAuthHandshakeMock.recordMockNonceAfterConnect()
        return Result.success(Unit)
    }

    /**
     * Disconnects from the currently connected device and tears down the BLE session.
     */
    override suspend fun disconnect(): Result<Unit> = runCatching {
        // On failure the close error's message ends up in lastError: disconnectLocked first clears
        // lastError, then this handler sets it.
        opMutex.withLock { disconnectLocked() }
    }.onFailure { error ->
        _state.update { it.copy(lastError = error.message) }
        Napier.e("Failed to disconnect: ${error.message}", tag = "BLE_SDK")
    }

    private suspend fun disconnectLocked() {
        // The mock handshake state is cleared first, before any teardown step that could throw.
        BleAuthHandshakeMock.clear()
        pendingDisconnectJob?.cancel()
        pendingDisconnectJob = null
        // Cancelled before close, so the Disconnected state caused by this close is not handled as
        // unexpected. Even if the handler runs, it waits for the mutex and then finds session
        // null.
        disconnectObserverJob?.cancel()
        disconnectObserverJob = null
        // With no session, close is skipped and disconnect succeeds, so repeated calls are
        // harmless.
        val closeError = runCatching {
            session?.close()
        }.exceptionOrNull()
        // State is cleared even when close failed; the caller then gets a failure although the
        // device is already treated as disconnected.
        session = null
        _state.update {
            it.copy(
                connectedDevice = null,
                lastError = null,
            )
        }
        if (closeError != null) {
            Napier.e("Error closing BLE session: ${closeError.message}", tag = "BLE_SDK")
            throw closeError
        }
    }

    // ============ Ticket Operations ============

    /**
     * Writes a ticket to the connected device display.
     *
     * @param transferLogLabel Optional transfer log label.
     */
    override suspend fun writeTicket(
        ticket: EbtTicket,
        transferLogLabel: String?,
    ): Result<Unit> = runOperation("write ticket") {
        // withSession takes opMutex and throws if not connected; runOperation turns that or any
        // write error into a failed Result with lastError set.
        withSession { writeTicketOn(ticket = ticket, transferLogLabel = transferLogLabel, session = this) }
    }

    /**
     * Blanks (clears) the display of the connected device.
     */
    override suspend fun blankDisplay(): Result<Unit> = runOperation("blank display") {
        withSession { blankDisplayOn(this) }
    }

    override suspend fun hideTicketDisplay(): Result<Unit> = runOperation("hide ticket display") {
        withSession { hideTicketDisplayOn(this) }
    }

    override suspend fun restoreTicketDisplay(): Result<Unit> = runOperation("restore ticket display") {
        withSession { restoreTicketDisplayOn(this) }
    }

    /**
     * Reads the battery level of the connected device.
     *
     * @return Result containing the battery level.
     */
    override suspend fun readBattery(): Result<Int> = runOperation("read battery") {
        withSession { readBatteryOn(this) }
    }

    override suspend fun readFirmware(): Result<String> = runOperation("read firmware") {
        withSession { readFirmwareOn(this) }
    }

    /**
     * These BLE 2.1-only calls fail at once without touching the session or lastError.
     */
    override suspend fun readRfidTid(): Result<String> =
        Result.failure(IllegalStateException("RFID TID read requires BLE 2.1 (BTS 0x432F)."))

    override suspend fun readHubbleId(): Result<String> =
        Result.failure(IllegalStateException("Hubble ID read requires BLE 2.1 firmware 3.1.15 or newer."))

    /**
     * Reports true without querying the device.
     */
    override suspend fun isHubbleProvisioned(): Result<Boolean> = Result.success(true)

    override suspend fun writeHubbleProvision(blob: ByteArray): Result<Unit> =
        Result.failure(IllegalStateException("Hubble provision requires BLE 2.1 firmware 3.1.15 or newer."))

    // ============ Nametag / Transaction ============

    /**
     * Sends nametag data to the connected device for display.
     */
    override suspend fun sendNametag(header: String, imageBytes: ByteArray): Result<Unit> = runOperation("send nametag") {
        withSession { sendNametagOn(this, header, imageBytes) }
    }

    /**
     * No-op on this BLE 2.0 stack; always succeeds.
     */
    override suspend fun submitTransactionToken(transactionToken: String): Result<Unit> =
        Result.success(Unit)

    /**
     * Failures write their message to lastError and log it with the label, for example "Failed to
     * read battery: …". Success leaves any earlier lastError in place.
     */
    private suspend fun <T> runOperation(
        label: String,
        block: suspend () -> T,
    ): Result<T> = runCatching { block() }.onFailure { error ->
        _state.update { it.copy(lastError = error.message) }
        Napier.e("Failed to $label: ${error.message}", tag = "BLE_SDK")
    }

    /**
     * Returns null instead of throwing, so one failed metadata read does not abort the others.
     */
    private suspend fun <T> tryRead(label: String, block: suspend () -> T): T? =
        runCatching { block() }.onFailure { error ->
            Napier.w("Could not read $label: ${error.message}", tag = "BLE_SDK")
            // Any lastError set here is reset to null by publishConnectedDevice once connect
            // completes.
            _state.update { it.copy(lastError = error.message) }
        }.getOrNull()

    private suspend fun writeTicketOn(ticket: EbtTicket, transferLogLabel: String?, session: DeviceSession) {
        val payload = formatTicketForTransfer(ticket)
        // A null or whitespace-only label becomes "transfer"; any other label is trimmed.
        val label = transferLogLabel?.trim()?.takeIf { it.isNotEmpty() } ?: "transfer"
        // Logged before validation, so rejected payloads still appear in the log.
        logTicketPayloadBeforeBleTransfer(label, ticket, payload)
        // isBlank also rejects whitespace-only payloads, before anything is sent.
        if (payload.isBlank()) {
            throw IllegalArgumentException("Ticket payload is empty")
        }
        // 149 characters pass and 150 are rejected, before any BLE write.
        if (payload.length > 149) {
            throw IllegalArgumentException(
                "Ticket payload too long (${payload.length} chars; max 149)"
            )
        }
        session.sendBaggageTag(payload)
    }

    private suspend fun blankDisplayOn(session: DeviceSession) {
        session.clearBagIdScreen()
    }

    private suspend fun hideTicketDisplayOn(session: DeviceSession) {
        session.hideTicketDisplay()
    }

    private suspend fun restoreTicketDisplayOn(session: DeviceSession) {
        session.restoreTicketDisplay()
    }

    private suspend fun readBatteryOn(session: DeviceSession): Int {
        return session.getBatteryLife()
    }

    private suspend fun readFirmwareOn(session: DeviceSession): String {
        // Uses FirmwareVersion's own toString for the returned text.
        return session.getFwVersion().toString()
    }

    private suspend fun sendNametagOn(session: DeviceSession, header: String, imageBytes: ByteArray) {
        session.sendNametag(header, imageBytes)
    }

    /**
     * These extension helpers are used only by readConnectedDeviceMetadata, during connect.
     */
    private suspend fun DeviceSession.readFirmwareVersion(): FirmwareVersion {
        return getFwVersion()
    }

    private suspend fun DeviceSession.readBatteryLevel(): Int {
        return getBatteryLife()
    }

    private suspend fun DeviceSession.readSerialNumber(serialModel: BagIdDeviceType): String {
        return getSerialNumber(serialModel)
    }

    private suspend fun DeviceSession.readUuid(): String {
        return getUuid()
    }

    /** Runs [block] with the current session under [opMutex], throwing if not connected. */
    private suspend fun <T> withSession(block: suspend DeviceSession.() -> T): T = opMutex.withLock {
        val currentSession = session
            ?: throw IllegalStateException("No device connected. Call connect() first.")
        currentSession.block()
    }

}
