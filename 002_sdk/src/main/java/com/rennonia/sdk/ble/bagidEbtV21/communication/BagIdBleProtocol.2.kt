package com.rennonia.sdk.ble.bagidEbtV21.communication

import com.rennonia.sdk.ble.bagidEbt.domain.FirmwareVersion
import com.rennonia.sdk.ble.bagidEbtV21.crypto.EcdhEphemeralP256
import com.rennonia.sdk.ble.bagidEbtV21.crypto.SecConfidentialityV1Session
import com.juul.kable.Characteristic
import com.juul.kable.NotConnectedException
import com.juul.kable.Peripheral
import com.juul.kable.State
import com.juul.kable.WriteType
import com.juul.kable.characteristicOf
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.uuid.Uuid
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * GATT accessors for BagId BLE V2.1: EBT security service (SEC) plus same-connection BTS reads/writes.
 */
class BagIdBleProtocol(
    private val peripheral: Peripheral,
    private val maxAttWritePayload: Int,
    private val bagTagService: Uuid = BleUuids.BAGID_SERVICE
) {
    private val secSvc: Uuid = EbtSecurityBleUuids.SERVICE

    private val secStatus = characteristicOf(secSvc, EbtSecurityBleUuids.AUTH_STATUS)
    private val secNonce = characteristicOf(secSvc, EbtSecurityBleUuids.NONCE)
    private val secCert = characteristicOf(secSvc, EbtSecurityBleUuids.CLIENT_CERT)
    private val secToken = characteristicOf(secSvc, EbtSecurityBleUuids.TRANSACTION_TOKEN)
    private val secHwVer = characteristicOf(secSvc, EbtSecurityBleUuids.HW_VERSION)
    private val secFwVer = characteristicOf(secSvc, EbtSecurityBleUuids.FW_VERSION)

    private var nonceObserveJob: Job? = null
    private var authStatusEvents: Channel<Int>? = null
    private var authStatusObserveJob: Job? = null

    private val secScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var ecdh: EcdhEphemeralP256? = null
    var confidentialitySession: SecConfidentialityV1Session? = null
        private set

    var nonceHexForBackend: String? = null
        private set

    fun disposeSecState() {
        nonceObserveJob?.cancel()
        nonceObserveJob = null
        stopSecAuthStatusObserver()
        confidentialitySession?.close()
        confidentialitySession = null
        ecdh?.close()
        ecdh = null
        nonceHexForBackend = null
    }

    /**
     * SEC establishment: arm auth_status, wait for AWAITING_CERT, then upload cert + Pe_c while the nonce is observed.
     */
    suspend fun establishmentHandshake(certChainDer: ByteArray) {
        require(certChainDer.isNotEmpty()) {
            "Client certificate chain missing — complete BagIdSdk.initialize first."
        }

        nonceObserveJob?.cancel()
        nonceObserveJob = null
        confidentialitySession?.close()
        confidentialitySession = null
        ecdh?.close()
        ecdh = null
        nonceHexForBackend = null

        val ephemeral = EcdhEphemeralP256().also { ecdh = it }

        // Certificate chain followed by the 64-byte ephemeral public key (Pe_c).
        val certPayload: ByteArray = secEstablishmentCertPayload(certChainDer, ephemeral.publicKeyXy64())
        Napier.i(
            "SEC V21: cert chain=${certChainDer.size} + Pe_c trailer=64 (${certPayload.size} B)",
            tag = "BLE_PROTOCOL_V21"
        )

        coroutineScope {
            ensureSecAuthStatusObserver()

            Napier.i("SEC wait AWAITING_CERT…", tag = "BLE_PROTOCOL_V21")
            waitSecAuthStatus(byteArrayOf(BleConstants.SecAuthStatus.AWAITING_CERT.raw))

            val nonceWhenReceived = CompletableDeferred<Unit>()
            val nonceJob = launch {
                try {
                    val bytes = peripheral.read(secNonce)
                    nonceHexForBackend = bytes.joinToString("") { b ->
                        (b.toInt() and 0xff).toString(16).padStart(2, '0')
                    }
                    Napier.i(
                        "SEC nonce read (${bytes.size} B): ${nonceHexForBackend?.take(32)}…",
                        tag = "BLE_PROTOCOL_V21"
                    )
                    nonceWhenReceived.complete(Unit)
                } catch (e: Throwable) {
                    Napier.w("SEC nonce read error: ${e.message}", tag = "BLE_PROTOCOL_V21")
                }
            }
            nonceObserveJob = nonceJob

            try {
                withTimeout(120_000) {
                    sendCertChunks(certPayload)

                    val status = waitSecAuthStatus(
                        byteArrayOf(
                            BleConstants.SecAuthStatus.CERT_RECEIVED.raw,
                            BleConstants.SecAuthStatus.TRANSACTION_PENDING.raw,
                            BleConstants.SecAuthStatus.AUTHORIZED.raw,
                            BleConstants.SecAuthStatus.AUTHORIZED_STABLE.raw,
                        ),
                    )
                    Napier.i("SEC ${authStatusName(status)} after cert upload", tag = "BLE_PROTOCOL_V21")

                    if (!nonceWhenReceived.isCompleted) {
                        withTimeoutOrNull(15_000) { nonceWhenReceived.await() }
                    }
                    require(nonceHexForBackend != null) {
                        "SEC.NONCE read did not complete."
                    }
                }
            } finally {
                nonceJob.cancel()
                nonceObserveJob = null
            }
        }
    }

    private suspend fun ensureSecAuthStatusObserver() {
        if (authStatusObserveJob?.isActive == true) return
        val events = Channel<Int>(Channel.UNLIMITED)
        authStatusEvents = events
        Napier.i(
            "SEC enabling auth_status notifications (opens firmware auth window)…",
            tag = "BLE_PROTOCOL_V21",
        )
        authStatusObserveJob = secScope.launch {
            runCatching {
                peripheral
                    .observe(secStatus)
                    .collect { bytes ->
                        val v = bytes.firstOrNull()?.toInt()?.and(0xff) ?: return@collect
                        events.trySend(v)
                    }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                throw secNotifySubscribeFailure("auth_status", e)
            }
        }
        // Short pause for the subscription; if the observer already ended, join it.
        delay(100)
        if (authStatusObserveJob?.isCompleted == true) {
            authStatusObserveJob?.join()
        }
    }

    private fun stopSecAuthStatusObserver() {
        authStatusObserveJob?.cancel()
        authStatusObserveJob = null
        authStatusEvents?.close()
        authStatusEvents = null
    }

    private fun secNotifySubscribeFailure(label: String, cause: Throwable): IllegalStateException =
        IllegalStateException(
            "SEC $label notification subscribe failed (${cause.message}). " +
                "On iOS this is often CBATT \"Writing is not permitted\" when the tag does not " +
                "expose SEC notify on this connection — use BLE 2.1 firmware, move closer, and " +
                "reconnect.",
            cause,
        )

    private suspend fun sendCertChunks(certPayload: ByteArray) {
        val chunkBytes = min(
            200,
            maxAttWritePayload.coerceAtLeast(20),
        )
        val writeType = secCertChunkWriteType()
        val delayMs = secCertChunkDelayMs()
        val totalChunks = (certPayload.size + chunkBytes - 1) / chunkBytes
        Napier.i(
            "SEC cert upload: ${certPayload.size} B in $totalChunks chunk(s) " +
                "(maxChunk=$chunkBytes B, writeType=$writeType, delay=${delayMs}ms)",
            tag = "BLE_PROTOCOL_V21",
        )
        var offset = 0
        var chunkIndex = 0
        while (offset < certPayload.size) {
            val end = min(offset + chunkBytes, certPayload.size)
            val chunk = certPayload.copyOfRange(offset, end)
            peripheral.write(secCert, chunk, writeType)
            chunkIndex++
            Napier.i(
                "SEC cert chunk $chunkIndex/$totalChunks (${chunk.size} B)",
                tag = "BLE_PROTOCOL_V21",
            )
            offset = end
            // Platform-specific pause between chunks.
            if (offset < certPayload.size) delay(delayMs)
        }
        Napier.i("SEC cert upload complete", tag = "BLE_PROTOCOL_V21")
    }

    /**
     * Writes the backend transaction token to SEC and waits for AUTHORIZED.
     */
    suspend fun deliverBackendTransactionToken(rawTokenBytes: ByteArray) {
        require(rawTokenBytes.isNotEmpty())
        ensureSecAuthStatusObserver()
        peripheral.write(secToken, rawTokenBytes, WriteType.WithResponse)
        Napier.i(
            "SEC token write OK (${rawTokenBytes.size} B), awaiting AUTHORIZED…",
            tag = "BLE_PROTOCOL_V21",
        )

        val status = waitSecAuthStatus(byteArrayOf(BleConstants.SecAuthStatus.AUTHORIZED.raw))
        Napier.i("SEC ${authStatusName(status)} after token", tag = "BLE_PROTOCOL_V21")
        stopSecAuthStatusObserver()
    }

    /** Wait for one of [targets] on auth_status (notify or READ). 120 s timeout per phase. */
    private suspend fun waitSecAuthStatus(targets: ByteArray): Int {
        val targetSet = targets.map { it.toInt().and(0xff) }.toSet()
        val useGattRead = secAuthStatusUsesGattRead()
        val events = authStatusEvents

        return withTimeout(120_000) {
            while (true) {
                val v = if (!useGattRead && events != null) {
                    events.receive()
                } else {
                    delay(TOKEN_POLL_MS)
                    peripheral.read(secStatus).firstOrNull()?.toInt()?.and(0xff) ?: continue
                }
                if (v in targetSet) return@withTimeout v
                Napier.d(
                    "SEC auth_status=$v (${authStatusName(v)}), waiting for $targetSet…",
                    tag = "BLE_PROTOCOL_V21",
                )
            }
            error("unreachable")
        }
    }

    private fun authStatusName(raw: Int): String =
        BleConstants.SecAuthStatus.entries.find { it.raw.toInt() == raw }?.name ?: "unknown"

    // ── BTS adapter surface (same peripheral as SEC) ──

    suspend fun getBatteryLife(): Int {
        val bytes = peripheral.read(characteristicOf(bagTagService, BleUuids.BATTERY_LEVEL))
        return bytes.firstOrNull()?.toInt()?.and(0xff) ?: 0
    }

    suspend fun readRfidTidHex(): String {
        val bytes = peripheral.read(characteristicOf(bagTagService, BleUuids.RFID_TID))
        return RfidTidWire.encodeForAttach(bytes)
            ?: throw IllegalStateException(
                "RFID TID absent or invalid (${bytes.size} B).",
            )
    }

    suspend fun readHubbleDeviceIdHex(): String {
        val bytes = peripheral.read(
            characteristicOf(HubbleBleUuids.SERVICE, HubbleBleUuids.HUBBLE_ID),
        )
        require(bytes.size == 16) {
            "Expected 16-byte Hubble device ID, got ${bytes.size} bytes."
        }
        return bytes.joinToString("") { b ->
            (b.toInt() and 0xff).toString(16).padStart(2, '0')
        }
    }

    suspend fun readHubbleProvisionStatus(): Boolean {
        val bytes = peripheral.read(
            characteristicOf(HubbleBleUuids.SERVICE, HubbleBleUuids.STATUS),
        )
        return HubbleWire.isProvisioned(bytes)
    }

    suspend fun writeHubbleProvision(plaintext: ByteArray) {
        require(plaintext.size == 56) {
            "Expected 56-byte HBS provision blob."
        }
        val wire = confidentialitySession?.wrap(
            0x6E01,
            plaintext,
        ) ?: plaintext
        Napier.i(
            "V21 HBS provision write ${plaintext.size} B (wire ${wire.size} B)",
            tag = "BLE_PROTOCOL_V21",
        )
        peripheral.write(
            characteristicOf(HubbleBleUuids.SERVICE, HubbleBleUuids.PROVISION),
            wire,
            WriteType.WithResponse,
        )
    }

    suspend fun getGUID(): String {
        val bytes = peripheral.read(characteristicOf(bagTagService, BleUuids.GUID))
        return bytesToUuidString(bytes)
    }

    /** Writes UTF-8 `CLEAR BAGTAG` to BTS `0x432E`. */
    suspend fun clearTicketOnDisplay() {
        Napier.i("V21 clearTicket CLEAR BAGTAG on BTS 0x432E", tag = "BLE_PROTOCOL_V21")
        peripheral.write(
            characteristicOf(bagTagService, BleUuids.CLEAR_TICKET),
            "CLEAR BAGTAG".encodeToByteArray(),
            WriteType.WithResponse,
        )
    }

    /**
     * Blanks the display (writes `0x00` to BTS `0x4326`).
     */
    suspend fun hideTicketDisplay() {
        Napier.i("V21 hideTicketDisplay BTS 0x4326", tag = "BLE_PROTOCOL_V21")
        peripheral.write(
            characteristicOf(bagTagService, BleUuids.BLANK_DISPLAY),
            byteArrayOf(0),
            WriteType.WithResponse,
        )
    }

    /**
     * Restores the display (writes `0xFF` to BTS `0x4327`).
     */
    suspend fun restoreTicketDisplay() {
        Napier.i("V21 restoreTicketDisplay BTS 0x4327", tag = "BLE_PROTOCOL_V21")
        peripheral.write(
            characteristicOf(bagTagService, BleUuids.RESTORE_DISPLAY),
            byteArrayOf(0xFF.toByte()),
            WriteType.WithResponse,
        )
    }

    /**
     * Debug activation: writes `1` (0x31) to the debug network-init characteristic.
     */
    suspend fun initiateNetworkConnection() {
        Napier.i("initiateNetworkConnection()", tag = "BLE_PROTOCOL_V21")
        peripheral.write(
            characteristicOf(BleUuids.BAGID_DEBUG, BleUuids.DEBUG_INIT_NET),
            byteArrayOf(0x31),
            WriteType.WithResponse,
        )
    }

    /**
     * Debug activation: writes `1` (0x31) to the debug GNSS-init characteristic.
     */
    suspend fun initiateGNSS() {
        Napier.i("initiateGNSS()", tag = "BLE_PROTOCOL_V21")
        peripheral.write(
            characteristicOf(BleUuids.BAGID_DEBUG, BleUuids.DEBUG_INIT_GNSS),
            byteArrayOf(0x31),
            WriteType.WithResponse,
        )
    }

    /** V21: SEC service FW_VERSION → 3-byte major/minor/patch; else legacy BTS major/minor/revision reads. */
    suspend fun readFirmwareVersionPreferSecElseBts(): FirmwareVersion {
        val fromSec = runCatching { peripheral.read(secFwVer) }.getOrNull()
        if (fromSec != null && fromSec.size >= 3) {
            return FirmwareVersion(
                fromSec[0].toInt() and 0xff,
                fromSec[1].toInt() and 0xff,
                fromSec[2].toInt() and 0xff,
            )
        }
        val major = readU8(BleUuids.FW_MAJOR_VERSION)
        val minor = readU8(BleUuids.FW_MINOR_VERSION)
        return try {
            FirmwareVersion(major, minor, readU8(BleUuids.FW_REVISION_VERSION))
        } catch (e: Throwable) {
            // Without a readable revision, the minor value is reported as revision.
            FirmwareVersion(major, 0, minor)
        }
    }

    suspend fun readHardwareVersionString(): String? =
        runCatching {
            peripheral.read(secHwVer).decodeToString().replace('\u0000', ' ').trim()
        }.getOrNull()

    suspend fun getSerialNumber(): String {
        val bytes = peripheral.read(
            characteristicOf(bagTagService, BleUuids.SERIAL_NUMBER),
        )
        return if (bytes.isNotEmpty()) bytesToAscii(bytes) else readU8(BleUuids.SERIAL_NUMBER).toString()
    }

    /**
     * Writes passenger data, wrapped when a confidentiality session exists.
     */
    suspend fun writePaxDataOrSecurePayload(paxAscii: ByteArray) {
        Napier.i("V21 PaxData plaintext/wrapped ${paxAscii.size} B", tag = "BLE_PROTOCOL_V21")
        val wire = confidentialitySession?.wrap(
            0x4323,
            paxAscii,
        ) ?: paxAscii
        peripheral.write(
            characteristicOf(bagTagService, BleUuids.PASSENGER_DATA),
            wire,
            WriteType.WithResponse,
        )
    }

    /** Optional non-PAX secure payload demo (`SEC.SECURE_PAYLOAD`), not the PAX stream. */
    suspend fun writeOptionalSecureDemoPayload(pl: ByteArray) {
        val wire = confidentialitySession?.wrap(0x5E05, pl) ?: pl
        peripheral.write(
            characteristicOf(EbtSecurityBleUuids.SERVICE, EbtSecurityBleUuids.SECURE_PAYLOAD),
            wire,
            WriteType.WithResponse,
        )
    }

    /**
     * ITS nametag image flow.
     *
     * Image packets 2+ wait for state 2 (READY) between chunks.
     */
    suspend fun sendNametagImageItsFlow(headerUtf8: String, imageBytes: ByteArray) {
        Napier.i(
            "V21 ITS nametag hdr=${headerUtf8.take(64)} img=${imageBytes.size}",
            tag = "BLE_PROTOCOL_V21",
        )
        val chunkSize = 150
        val attPayload = ensureItsNametagMtu(peripheral)
        require(attPayload >= chunkSize) {
            "BLE MTU too small for ITS nametag (need ATT payload >= $chunkSize, got $attPayload). " +
                "Move the tag closer to the phone and retry."
        }
        require(imageBytes.size % chunkSize == 0) {
            "ITS nametag image size ${imageBytes.size} must be a multiple of $chunkSize"
        }
        val totalChunks = imageBytes.size / chunkSize
        val imageWriteType = itsNametagImageWriteType()
        val useGattReadStateFallback = itsNametagStateWaitsUseGattReadFallback()
        Napier.i(
            "V21 ITS nametag attPayload=$attPayload chunks=$totalChunks writeType=$imageWriteType stateReadFallback=$useGattReadStateFallback",
            tag = "BLE_PROTOCOL_V21",
        )
        val headerBytes = ByteArray(30).apply {
            val src = headerUtf8.encodeToByteArray()
            src.copyInto(this, 0, 0, min(src.size, this.size))
        }

        val itsState = characteristicOf(BleUuids.NAMETAG_SERVICE, BleUuids.NAMETAG_STATE)
        val itsHeader = characteristicOf(BleUuids.NAMETAG_SERVICE, BleUuids.NAMETAG_HEADER)
        val itsXfer = characteristicOf(BleUuids.NAMETAG_SERVICE, BleUuids.NAMETAG_IMAGE_TRANSFER)
        val itsComplete = characteristicOf(BleUuids.NAMETAG_SERVICE, BleUuids.NAMETAG_TRANSFER_COMPLETE)

        coroutineScope {
            val stateEvents = Channel<Int>(Channel.UNLIMITED)
            val stateObserver = launch {
                runCatching {
                    peripheral.observe(itsState).collect { bytes ->
                        val v = bytes.firstOrNull()?.toInt()?.and(0xff) ?: return@collect
                        stateEvents.trySend(v)
                    }
                }.onFailure { e ->
                    Napier.w(
                        "ITS nametag NAMETAG_STATE notify failed: ${e.message} (falling back to GATT read)",
                        tag = "BLE_PROTOCOL_V21",
                    )
                }
            }
            try {
                refreshSecAuthWindow(peripheral)

                val immediateState = readItsNametagState(peripheral, itsState)
                val needsFirmwareReset = immediateState != 2
                Napier.d(
                    "ITS nametag BLE state=${immediateState ?: -1} (needsReset=$needsFirmwareReset)",
                    tag = "BLE_PROTOCOL_V21",
                )

                if (needsFirmwareReset) {
                    peripheral.write(itsState, byteArrayOf(Payload.headerCompleteSignal), WriteType.WithResponse)
                    Napier.d(
                        "ITS nametag [1] header-complete signal sent (firmware was in error/non-ready state)",
                        tag = "BLE_PROTOCOL_V21",
                    )
                    awaitItsNametagState(
                        peripheral = peripheral,
                        itsState = itsState,
                        stateEvents = stateEvents,
                        targets = intArrayOf(2),
                        timeoutMs = 10_000,
                        phase = "firmware reset after header-complete[1]",
                        rejectError = false,
                        useGattReadFallback = useGattReadStateFallback,
                    )
                } else {
                    drainItsNametagStateEvents(stateEvents, "skipping redundant [1] pre-header reset")
                }

                peripheral.write(itsHeader, headerBytes, WriteType.WithResponse)
                Napier.d(
                    "ITS nametag header written (${headerBytes.size} bytes)",
                    tag = "BLE_PROTOCOL_V21",
                )

                awaitItsNametagState(
                    peripheral = peripheral,
                    itsState = itsState,
                    stateEvents = stateEvents,
                    targets = intArrayOf(2),
                    timeoutMs = 10_000,
                    phase = "firmware ready after header",
                    rejectError = false,
                    useGattReadFallback = useGattReadStateFallback,
                )

                sendItsNametagImagePackets(
                    peripheral = peripheral,
                    itsState = itsState,
                    itsXfer = itsXfer,
                    imageBytes = imageBytes,
                    chunkSize = chunkSize,
                    totalChunks = totalChunks,
                    imageWriteType = imageWriteType,
                    stateEvents = stateEvents,
                    stateReadFallback = useGattReadStateFallback,
                )

                peripheral.write(itsComplete, byteArrayOf(Payload.imageCompleteSignal), WriteType.WithResponse)
                Napier.d("ITS nametag [2] image-complete signal sent", tag = "BLE_PROTOCOL_V21")

                Napier.d("ITS nametag upload complete", tag = "BLE_PROTOCOL_V21")

                try {
                    // Wait for a terminal state (0=idle, 2=ready) after [2].
                    awaitItsNametagState(
                        peripheral = peripheral,
                        itsState = itsState,
                        stateEvents = stateEvents,
                        targets = intArrayOf(0, 2),
                        timeoutMs = 60_000,
                        phase = "flash flush after [2]",
                        rejectError = true,
                        useGattReadFallback = useGattReadStateFallback,
                    )
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    Napier.w(
                        "ITS nametag terminal-state wait aborted after [2] (${e.message}); proceeding anyway",
                        tag = "BLE_PROTOCOL_V21",
                    )
                }
            } finally {
                stateObserver.cancel()
            }
        }
    }

    /** Null when the read fails or returns no data; a lost connection is rethrown. */
    private suspend fun readItsNametagState(
        peripheral: Peripheral,
        itsState: Characteristic,
    ): Int? {
        ensureItsNametagConnected(peripheral, "ITS state read")
        return runCatching {
            peripheral.read(itsState).firstOrNull()?.toInt()?.and(0xff)
        }.onFailure { e ->
            if (e is NotConnectedException) throw e
        }.getOrNull()
    }

    private suspend fun refreshSecAuthWindow(peripheral: Peripheral) {
        runCatching {
            coroutineScope {
                // Briefly re-subscribe to auth_status.
                val observer = launch { peripheral.observe(secStatus).collect { } }
                delay(100)
                observer.cancel()
            }
            Napier.i("SEC auth window refreshed for ITS transfer", tag = "BLE_PROTOCOL_V21")
        }.onFailure { e ->
            Napier.w(
                "SEC auth window refresh failed: ${e.message}",
                tag = "BLE_PROTOCOL_V21",
            )
        }
    }

    private fun ensureItsNametagConnected(peripheral: Peripheral, phase: String) {
        if (peripheral.state.value is State.Disconnected) {
            throw NotConnectedException("BLE disconnected during $phase")
        }
    }

    private suspend fun drainItsNametagStateEvents(stateEvents: Channel<Int>, label: String) {
        while (!stateEvents.isEmpty) {
            val v = stateEvents.tryReceive().getOrNull() ?: break
            Napier.d("ITS NAMETAG_STATE=$v (drained $label)", tag = "BLE_PROTOCOL_V21")
        }
    }

    private suspend fun sendItsNametagImagePackets(
        peripheral: Peripheral,
        itsState: Characteristic,
        itsXfer: Characteristic,
        imageBytes: ByteArray,
        chunkSize: Int,
        totalChunks: Int,
        imageWriteType: WriteType,
        stateEvents: Channel<Int>,
        stateReadFallback: Boolean,
    ) {
        var offset = 0
        var packetIndex = 0
        while (offset < imageBytes.size) {
            if (packetIndex > 0) {
                awaitItsNametagState(
                    peripheral = peripheral,
                    itsState = itsState,
                    stateEvents = stateEvents,
                    targets = intArrayOf(2),
                    timeoutMs = 60_000,
                    phase = "before image packet ${packetIndex + 1}",
                    rejectError = true,
                    useGattReadFallback = stateReadFallback,
                )
            }
            val end = offset + chunkSize
            peripheral.write(itsXfer, imageBytes.copyOfRange(offset, end), imageWriteType)
            offset = end
            packetIndex++
            if (packetIndex == 1 || packetIndex == totalChunks || packetIndex % 20 == 0) {
                Napier.i(
                    "V21 ITS nametag packet $packetIndex/$totalChunks",
                    tag = "BLE_PROTOCOL_V21",
                )
            }
        }
        // After the final chunk, wait for ready (2) before signaling [2].
        awaitItsNametagState(
            peripheral = peripheral,
            itsState = itsState,
            stateEvents = stateEvents,
            targets = intArrayOf(2),
            timeoutMs = 60_000,
            phase = "before complete[2] after $packetIndex packets",
            rejectError = true,
            useGattReadFallback = stateReadFallback,
        )
    }

    private suspend fun awaitItsNametagState(
        peripheral: Peripheral,
        itsState: Characteristic,
        stateEvents: Channel<Int>,
        targets: IntArray,
        timeoutMs: Long,
        phase: String,
        rejectError: Boolean = false,
        useGattReadFallback: Boolean = true,
    ): Int {
        val targetSet = targets.toSet()
        var lastState = -1
        try {
            return withTimeout(timeoutMs) {
                while (true) {
                    ensureItsNametagConnected(peripheral, phase)
                    var v: Int? = withTimeoutOrNull(2_500) {
                        stateEvents.receive()
                    }
                    if (v == null && useGattReadFallback) {
                        v = readItsNametagState(peripheral, itsState)
                    }
                    val current = v ?: continue
                    lastState = current
                    if (rejectError && current == 5) {
                        error("ITS nametag firmware reported INVALID_DATA (state=5) during $phase.")
                    }
                    if (rejectError && current == 6) {
                        error("ITS nametag firmware reported UNSUPPORTED_FORMAT (state=6) during $phase.")
                    }
                    if (!rejectError && (current == 5 || current == 6)) {
                        Napier.d(
                            "ITS nametag state=$current during $phase (residual from previous transfer, waiting for $targetSet)…",
                            tag = "BLE_PROTOCOL_V21",
                        )
                        continue
                    }
                    // State 3 (busy) is never returned; keep waiting.
                    if (current == 3) {
                        Napier.d(
                            "ITS nametag BUSY during $phase, waiting…",
                            tag = "BLE_PROTOCOL_V21",
                        )
                        continue
                    }
                    if (current in targetSet) {
                        return@withTimeout current
                    }
                    Napier.d(
                        "ITS nametag state $current during $phase, waiting for $targetSet…",
                        tag = "BLE_PROTOCOL_V21",
                    )
                }
                error("unreachable")
            }
        } catch (e: TimeoutCancellationException) {
            throw IllegalStateException(
                "ITS nametag timed out after ${timeoutMs}ms waiting for state $targetSet " +
                    "during $phase (last firmware state seen=${lastState.takeIf { it >= 0 } ?: "none"}).",
                e,
            )
        }
    }

    private suspend fun readU8(uuid: Uuid): Int {
        val b = peripheral.read(characteristicOf(bagTagService, uuid))
        return b.firstOrNull()?.toInt()?.and(0xff) ?: 0
    }

    private fun bytesToUuidString(bytes: ByteArray): String {
        if (bytes.size < 16) {
            return bytes.joinToString("") { b ->
                (b.toInt() and 0xff).toString(16).padStart(2, '0')
            }
        }
        val sb = StringBuilder()
        for (i in 0 until 16) {
            if (i == 4 || i == 6 || i == 8 || i == 10) sb.append('-')
            sb.append((bytes[i].toInt() and 0xff).toString(16).padStart(2, '0'))
        }
        return sb.toString()
    }

    private fun bytesToAscii(bytes: ByteArray): String = bytes.decodeToString()

    private companion object {
        private const val TOKEN_POLL_MS = 40L
    }

    /** Signal bytes for the ITS nametag transfer. */
    private object Payload {
        const val headerCompleteSignal: Byte = 0x01
        const val imageCompleteSignal: Byte = 0x02
    }
}
