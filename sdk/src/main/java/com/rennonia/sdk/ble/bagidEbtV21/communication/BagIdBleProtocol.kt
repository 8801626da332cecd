/*
 * Runs the BagId BLE V2.1 GATT exchanges over one Kable peripheral: the SEC security handshake,
 * delivery of the backend token, reads and writes on the bag tag, Hubble and debug services, and
 * the ITS nametag image transfer. establishmentHandshake arms an auth_status observer that feeds a
 * channel, uploads the certificate chain plus an ephemeral public key in chunks, captures the
 * nonce and, when the nonce wire calls for it, derives a confidentiality session.
 * deliverBackendTransactionToken then writes the token, waits for AUTHORIZED and stops that
 * observer. Passenger data, Hubble provisioning and the secure payload are wrapped by the session
 * when one exists and sent as plaintext otherwise. The nametag flow subscribes to its own state
 * characteristic and gates each write on the state values it receives.
 */
package com.rennonia.sdk.ble.bagidEbtV21.communication

import com.rennonia.sdk.ble.bagidEbt.domain.FirmwareVersion
import com.rennonia.sdk.ble.bagidEbtV21.crypto.EcdhEphemeralP256
import com.rennonia.sdk.ble.bagidEbtV21.crypto.SecConfidentialityV1Session
import com.rennonia.sdk.ble.bagidEbtV21.crypto.deriveSessionKeyEcDhV1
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
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * This is private to the file, so other files in this package repeat the "BLE_PROTOCOL_V21"
 * literal.
 */
private const val TAG = "BLE_PROTOCOL_V21"

/** SEC CLIENT_CERT upload: the certificate chain (DER) followed by the 64-byte ephemeral public key X||Y. */
internal fun secEstablishmentCertPayload(certChainDer: ByteArray, ephemeralPublicKeyXy64: ByteArray): ByteArray {
    // The key must be raw X||Y with no format prefix. Any other size fails before anything is
    // sent. For example, a 900-byte chain yields a 964-byte payload, with the key in the last 64
    // bytes.
    require(ephemeralPublicKeyXy64.size == 64) { "Pe_c must be 64 bytes (X||Y), got ${ephemeralPublicKeyXy64.size}." }
    return certChainDer + ephemeralPublicKeyXy64
}

/**
 * GATT accessors for BagId BLE V2.1: EBT security service (SEC) plus same-connection BTS reads/writes.
 */
class BagIdBleProtocol(
    internal val peripheral: Peripheral,
    private val maxAttWritePayload: Int,
    private val bagTagService: Uuid = BleUuids.BAGID_SERVICE
) {
    /**
     * All six SEC characteristic handles below hang off this service, while the BTS calls use
     * bagTagService instead.
     */
    private val secSvc: Uuid = EbtSecurityBleUuids.SERVICE

    private val secStatus = characteristicOf(secSvc, EbtSecurityBleUuids.AUTH_STATUS)
    private val secNonce = characteristicOf(secSvc, EbtSecurityBleUuids.NONCE)
    private val secCert = characteristicOf(secSvc, EbtSecurityBleUuids.CLIENT_CERT)
    private val secToken = characteristicOf(secSvc, EbtSecurityBleUuids.TRANSACTION_TOKEN)
    private val secHwVer = characteristicOf(secSvc, EbtSecurityBleUuids.HW_VERSION)
    private val secFwVer = characteristicOf(secSvc, EbtSecurityBleUuids.FW_VERSION)

    /**
     * Holds the handshake's nonce collector only while a handshake runs, so disposeSecState can
     * cancel it from another coroutine.
     */
    private var nonceObserveJob: Job? = null
    /**
     * Fed by authStatusObserveJob and read by waitSecAuthStatus in notify mode. It is null before
     * the first ensureSecAuthStatusObserver call and after stopSecAuthStatusObserver.
     */
    private var authStatusEvents: Channel<Int>? = null
    private var authStatusObserveJob: Job? = null

    /**
     * The SupervisorJob means a failing auth_status observer ends only its own job, not the scope.
     * Jobs launched here are not children of the caller, so they run until cancelled through
     * authStatusObserveJob.
     */
    private val secScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Ephemeral P-256 key pair of the current handshake. It is closed and replaced each time a
     * handshake starts.
     */
    private var ecdh: EcdhEphemeralP256? = null
    /**
     * Non-null only after a handshake whose nonce wire enabled confidentiality v1. The wrap
     * helpers fall back to plaintext while it is null.
     */
    var confidentialitySession: SecConfidentialityV1Session? = null
        private set

    /**
     * The first 32 nonce bytes as 64 lowercase hex characters. It is set partway through the
     * handshake and cleared by disposeSecState or by the start of the next handshake.
     */
    var nonceHexForBackend: String? = null
        private set

    /**
     * Releases every piece of SEC state, including the auth_status observer. A second call has no
     * further effect, because each field is null-checked and then set to null.
     */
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
        // An empty chain fails here with IllegalArgumentException, before any BLE traffic.
        require(certChainDer.isNotEmpty()) {
            "Client certificate chain missing — complete BagIdSdk.initialize first."
        }

        // Clears what an earlier handshake left, so a retry cannot reuse an old nonce, key or
        // session. The auth_status observer is not reset here, and the call below reuses it if it
        // is still active.
        nonceObserveJob?.cancel()
        nonceObserveJob = null
        confidentialitySession?.close()
        confidentialitySession = null
        ecdh?.close()
        ecdh = null
        nonceHexForBackend = null

        // Storing the key pair right away lets disposeSecState close it even if the handshake
        // fails before finishing.
        val ephemeral = EcdhEphemeralP256().also { ecdh = it }

        // Certificate chain followed by the 64-byte ephemeral public key (Pe_c).
        val certPayload: ByteArray = secEstablishmentCertPayload(certChainDer, ephemeral.publicKeyXy64())
        Napier.i(
            "SEC V21: cert chain=${certChainDer.size} + Pe_c trailer=64 (${certPayload.size} B)",
            tag = "BLE_PROTOCOL_V21"
        )

        // The nonce collector launched below is a child of this scope, so the scope does not
        // return until that collector ends. The finally block cancels it for that reason.
        coroutineScope {
            // Runs before anything else, so auth_status notifications are buffered in the channel
            // from this point on.
            ensureSecAuthStatusObserver()

            Napier.i("SEC wait AWAITING_CERT…", tag = "BLE_PROTOCOL_V21")
            // Fails with an error if the tag reports REJECTED, and with a timeout after 120 s.
            waitSecAuthStatus(byteArrayOf(BleConstants.SecAuthStatus.AWAITING_CERT.raw))

            // Background observer that captures the nonce the tag notifies on SEC NONCE during the
            // establishment handshake.
            val nonceNotify = CompletableDeferred<ByteArray>()
            // The collector starts only after AWAITING_CERT and before the upload, so the nonce
            // the tag sends in reply to the certificate is not missed.
            val nonceJob = launch {
                try {
                    peripheral.observe(secNonce).collect { pkt ->
                        // Completes with the first packet of at least 32 bytes; shorter packets are
                        // ignored and later packets never replace the first accepted one.
                        if (pkt.size >= 32 && !nonceNotify.isCompleted) nonceNotify.complete(pkt)
                    }
                } catch (e: CancellationException) {
                    // Rethrowing cancellation lets the enclosing scope stop this observer normally
                    // instead of reporting it as a subscribe failure.
                    throw e
                } catch (e: Throwable) {
                    // The collector may already have completed the deferred with a nonce, and a
                    // later stream error must not replace that result.
                    if (!nonceNotify.isCompleted) {
                        nonceNotify.completeExceptionally(secNotifySubscribeFailure("nonce", e))
                    }
                }
            }
            // Published so that disposeSecState, called from elsewhere, can stop the collector
            // while the upload is in progress.
            nonceObserveJob = nonceJob

            try {
                // One 120 s budget covers the settle delay, the upload and every wait below it.
                // The per-call 120 s limit inside waitSecAuthStatus therefore never extends the
                // total, and expiry leaves the handshake with a TimeoutCancellationException.
                withTimeout(120_000) {
                    // Sends the certificate, obtains the nonce wire and sets up the optional
                    // confidentiality session.
                    delay(BleConstants.SEC_NONCE_SUBSCRIBE_SETTLE_MS)
                    Napier.i(
                        "SEC AWAITING_CERT — writing chunked cert (${certPayload.size} B)",
                        tag = "BLE_PROTOCOL_V21"
                    )
                    sendCertChunks(certPayload)
                    // secAuthStatusUsesGattRead picks both this log text and the wait strategy
                    // below, and waitSecAuthStatus also consults it on each call.
                    Napier.i(
                        if (secAuthStatusUsesGattRead()) {
                            "SEC awaiting AWAITING_TOKEN + nonce (read auth status — avoid re-subscribe)"
                        } else {
                            "SEC awaiting nonce notify (iOS — skip stale auth_status GATT reads after cert)"
                        },
                        tag = "BLE_PROTOCOL_V21"
                    )
                    // Without GATT status reads, only the nonce notify gates progress and the token
                    // status is not awaited.
                    val nonceWire = if (!secAuthStatusUsesGattRead()) {
                        nonceNotify.await()
                    } else {
                        coroutineScope {
                            // Both waits run concurrently; the nonce is returned only after the
                            // token gate (AWAITING_TOKEN) also completes. If either wait fails,
                            // coroutineScope cancels the other and rethrows.
                            val tokenGate = async {
                                waitSecAuthStatus(byteArrayOf(BleConstants.SecAuthStatus.AWAITING_TOKEN.raw))
                            }
                            val nonceBytes = async { nonceNotify.await() }
                            tokenGate.await()
                            nonceBytes.await()
                        }
                    }
                    // Throws if the wire is shorter than 32 bytes; the nonce observer only completes
                    // with packets of 32 or more.
                    val nonce32 = nonceWire.copyOfRange(0, 32)
                    // Lowercase hex, two digits per byte: 32 bytes give 64 chars, e.g. 0x0A becomes "0a".
                    nonceHexForBackend = nonce32.joinToString("") { b ->
                        (b.toInt() and 0xff).toString(16).padStart(2, '0')
                    }
                    // The wire itself decides whether the link is encrypted. When it is not,
                    // confidentialitySession stays null and later payload writes go out as
                    // plaintext.
                    if (BleConstants.confidentialityV1FromNonceWire(nonceWire)) {
                        // Bytes 32 to 95 hold the 64-byte tag public key; a shorter wire throws here.
                        val tagPub64 = nonceWire.copyOfRange(32, 96)
                        // An ECDH agreement between the client's ephemeral private key and the
                        // tag's 64-byte public key. The session key is then derived from that
                        // secret, the 32-byte nonce and SEC_INFO_UTF8_BYTES.
                        val shared = ephemeral.sharedSecret(tagPub64)
                        val ks = deriveSessionKeyEcDhV1(shared, nonce32, BleConstants.SEC_INFO_UTF8_BYTES)
                        // The session gets a copy so the local key can be zeroed next.
                        confidentialitySession = SecConfidentialityV1Session(ks.copyOf())
                        ks.fill(0)
                        Napier.i(
                            "SEC V1 K_session (${nonceWire.size} B nonce wire)",
                            tag = "BLE_PROTOCOL_V21"
                        )
                    } else {
                        Napier.i(
                            "SEC link without confidentiality v1 (${nonceWire.size} B nonce wire)",
                            tag = "BLE_PROTOCOL_V21"
                        )
                    }

                    // Any of these four statuses counts as the certificate having been accepted,
                    // so a tag that jumps straight to AUTHORIZED also passes this wait.
                    val status = waitSecAuthStatus(
                        byteArrayOf(
                            BleConstants.SecAuthStatus.CERT_RECEIVED.raw,
                            BleConstants.SecAuthStatus.TRANSACTION_PENDING.raw,
                            BleConstants.SecAuthStatus.AUTHORIZED.raw,
                            BleConstants.SecAuthStatus.AUTHORIZED_STABLE.raw,
                        ),
                    )
                    Napier.i("SEC ${authStatusName(status)} after cert upload", tag = "BLE_PROTOCOL_V21")

                    require(nonceHexForBackend != null) {
                        "SEC.NONCE read did not complete."
                    }
                }
            } finally {
                // Runs on success, on timeout and on error alike. The enclosing coroutineScope
                // then waits for the cancelled collector to finish.
                nonceJob.cancel()
                nonceObserveJob = null
            }
        }
    }

    /**
     * Makes sure an auth_status collector is running and a channel is in place before a status is
     * awaited.
     */
    private suspend fun ensureSecAuthStatusObserver() {
        // An active observer is kept together with its channel, so statuses already buffered stay
        // available to the next wait.
        if (authStatusObserveJob?.isActive == true) return
        // The channel is unbounded, so trySend in the collector never fails for lack of space.
        // Values stay queued until a wait consumes them, and any value not in a wait's target set
        // is skipped there.
        val events = Channel<Int>(Channel.UNLIMITED)
        authStatusEvents = events
        Napier.i(
            "SEC enabling auth_status notifications (opens firmware auth window)…",
            tag = "BLE_PROTOCOL_V21",
        )
        // Launched in secScope rather than in the caller's scope, so it keeps running from the
        // handshake through token delivery until stopSecAuthStatusObserver.
        authStatusObserveJob = secScope.launch {
            runCatching {
                peripheral
                    .observe(secStatus)
                    .collect { bytes ->
                        val v = bytes.firstOrNull()?.toInt()?.and(0xff) ?: return@collect
                        // trySend fails only once the channel has been closed by
                        // stopSecAuthStatusObserver, and its result is ignored.
                        events.trySend(v)
                    }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                throw secNotifySubscribeFailure("auth_status", e)
            }
        }
        // Short pause for the subscription; if the observer already ended, join it.
        delay(BleConstants.SEC_AUTH_CCCD_REFRESH_SETTLE_MS)
        // If the observer already ended within the settle time, for example because subscribing
        // failed, it is joined here before returning.
        if (authStatusObserveJob?.isCompleted == true) {
            authStatusObserveJob?.join()
        }
    }

    /**
     * Closing the channel makes a wait that is blocked in receive end with a
     * ClosedReceiveChannelException instead of hanging until its timeout.
     */
    private fun stopSecAuthStatusObserver() {
        authStatusObserveJob?.cancel()
        authStatusObserveJob = null
        authStatusEvents?.close()
        authStatusEvents = null
    }

    /**
     * Builds the exception with the original error kept as its cause.
     */
    private fun secNotifySubscribeFailure(label: String, cause: Throwable): IllegalStateException =
        IllegalStateException(
            "SEC $label notification subscribe failed (${cause.message}). " +
                "On iOS this is often CBATT \"Writing is not permitted\" when the tag does not " +
                "expose SEC notify on this connection — use BLE 2.1 firmware, move closer, and " +
                "reconnect.",
            cause,
        )

    /**
     * The chunk size is the smaller of the write-without-response limit and the negotiated
     * payload, and is never below 20. For example, with a payload of 20, a 964-byte upload goes
     * out as 49 chunks: 48 of 20 bytes and a last one of 4 bytes.
     */
    private suspend fun sendCertChunks(certPayload: ByteArray) {
        val chunkBytes = min(
            BleConstants.SEC_CHUNK_WRITE_WITHOUT_RESPONSE,
            maxAttWritePayload.coerceAtLeast(20),
        )
        val writeType = secCertChunkWriteType()
        val delayMs = secCertChunkDelayMs()
        // Ceiling division, so a partial final chunk is still counted.
        val totalChunks = (certPayload.size + chunkBytes - 1) / chunkBytes
        Napier.i(
            "SEC cert upload: ${certPayload.size} B in $totalChunks chunk(s) " +
                "(maxChunk=$chunkBytes B, writeType=$writeType, delay=${delayMs}ms)",
            tag = "BLE_PROTOCOL_V21",
        )
        var offset = 0
        var chunkIndex = 0
        while (offset < certPayload.size) {
            // min keeps the last chunk inside the array, so it may be shorter than chunkBytes.
            val end = min(offset + chunkBytes, certPayload.size)
            val chunk = certPayload.copyOfRange(offset, end)
            // Each write suspends until Kable completes it, so chunks go out strictly in order.
            // The write type comes from the platform helper.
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
        // An empty token fails before any write.
        require(rawTokenBytes.isNotEmpty())
        // Starts a fresh observer if none is active, for example after disposeSecState or when no
        // handshake ran on this instance. An observer that is still running is reused.
        ensureSecAuthStatusObserver()
        // The write is sent with response, so a GATT-level rejection throws here instead of
        // turning into a 120 s wait.
        peripheral.write(secToken, rawTokenBytes, WriteType.WithResponse)
        Napier.i(
            "SEC token write OK (${rawTokenBytes.size} B), awaiting AUTHORIZED…",
            tag = "BLE_PROTOCOL_V21",
        )

        // Only AUTHORIZED ends this wait. Other statuses, AUTHORIZED_STABLE included, are logged
        // and skipped until the timeout, while REJECTED throws.
        val status = waitSecAuthStatus(byteArrayOf(BleConstants.SecAuthStatus.AUTHORIZED.raw))
        Napier.i("SEC ${authStatusName(status)} after token", tag = "BLE_PROTOCOL_V21")
        // Reached only on success. If the wait throws, the observer keeps running until
        // disposeSecState.
        stopSecAuthStatusObserver()
    }

    /**
     * Wait for one of [targets] on auth_status (notify or READ). 120 s timeout per phase.
     * Throws when the tag reports REJECTED.
     */
    private suspend fun waitSecAuthStatus(targets: ByteArray): Int {
        // Targets are converted to unsigned values, so a byte such as 0xF0 (-16 as a signed Byte)
        // becomes 240 and matches the unsigned values that arrive from the tag.
        val targetSet = targets.map { it.toInt().and(0xff) }.toSet()
        val useGattRead = secAuthStatusUsesGattRead()
        // A snapshot of the channel. If it is null, this wait polls by GATT read even in notify
        // mode.
        val events = authStatusEvents

        return withTimeout(120_000) {
            while (true) {
                val v = if (!useGattRead && events != null) {
                    events.receive()
                } else {
                    // Polls every TOKEN_POLL_MS (40 ms). An empty read jumps to the next poll,
                    // which allows up to about 3,000 reads in 120 s.
                    delay(TOKEN_POLL_MS)
                    peripheral.read(secStatus).firstOrNull()?.toInt()?.and(0xff) ?: continue
                }
                // REJECTED is checked before targetSet, so it throws even if the caller lists it as a
                // target.
                if (v == BleConstants.SecAuthStatus.REJECTED.raw.toInt()) {
                    // error throws an IllegalStateException, which ends the wait at once.
                    error(
                        "BagID SEC rejected (auth_status=REJECTED). " +
                        "Check cert chain, intermediate token signing key, uniqueDeviceId vs tag GUID, and backend authorize."
                    )
                }
                if (v in targetSet) return@withTimeout v
                Napier.d(
                    "SEC auth_status=$v (${authStatusName(v)}), waiting for $targetSet…",
                    tag = "BLE_PROTOCOL_V21",
                )
            }
            // The loop exits only through return or a throw. This line exists to give the lambda
            // its type.
            error("unreachable")
        }
    }

    /**
     * Maps a raw value to its enum name for logs, and to "unknown" when no entry matches.
     */
    private fun authStatusName(raw: Int): String =
        BleConstants.SecAuthStatus.entries.find { it.raw.toInt() == raw }?.name ?: "unknown"

    // ── BTS adapter surface (same peripheral as SEC) ──

    suspend fun getBatteryLife(): Int {
        val bytes = peripheral.read(characteristicOf(bagTagService, BleUuids.BATTERY_LEVEL))
        // An empty read yields 0, which cannot be told apart from a real 0 % reading.
        return bytes.firstOrNull()?.toInt()?.and(0xff) ?: 0
    }

    suspend fun readRfidTidHex(): String {
        val bytes = peripheral.read(characteristicOf(bagTagService, BleUuids.RFID_TID))
        // A null from RfidTidWire, meaning the TID is absent or invalid, becomes an
        // IllegalStateException that includes the byte count.
        return RfidTidWire.encodeForAttach(bytes)
            ?: throw IllegalStateException(
                "RFID TID absent or invalid (${bytes.size} B).",
            )
    }

    suspend fun readHubbleDeviceIdHex(): String {
        val bytes = peripheral.read(
            characteristicOf(HubbleBleUuids.SERVICE, HubbleBleUuids.HUBBLE_ID),
        )
        // Exactly DEVICE_ID_BYTES is accepted, and each byte becomes two lowercase hex characters.
        require(bytes.size == HubbleWire.DEVICE_ID_BYTES) {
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
        // Anything other than PROVISION_BLOB_BYTES fails. The wrap is tagged with the HBS
        // provision characteristic ID, and without a session the plaintext is written as is.
        require(plaintext.size == HubbleWire.PROVISION_BLOB_BYTES) {
            "Expected 56-byte HBS provision blob."
        }
        val wire = confidentialitySession?.wrap(
            BleConstants.SEC_V1_CHAR_ID_HBS_PROVISION,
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
        // Full reads are formatted as a dashed UUID, and reads shorter than 16 bytes come back as
        // plain hex.
        return bytesToUuidString(bytes)
    }

    /** Writes UTF-8 `CLEAR BAGTAG` to BTS `0x432E`. */
    suspend fun clearTicketOnDisplay() {
        Napier.i("V21 clearTicket CLEAR BAGTAG on BTS 0x432E", tag = "BLE_PROTOCOL_V21")
        // encodeToByteArray gives the 12 UTF-8 bytes of the command text.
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
        // These BTS writes send a single byte with response, so a rejected write throws.
        peripheral.write(
            characteristicOf(bagTagService, BleUuids.BLANK_DISPLAY),
            byteArrayOf(BleConstants.BLANK_DISPLAY),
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
            byteArrayOf(BleConstants.RESTORE_DISPLAY),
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
        // Any read failure is turned into null here, and the BTS fallback below is used instead.
        val fromSec = runCatching { peripheral.read(secFwVer) }.getOrNull()
        if (fromSec != null && fromSec.size >= 3) {
            // Each byte is masked to 0–255, so [1, 4, 0xC8] gives 1.4.200 instead of a negative
            // patch number.
            return FirmwareVersion(
                fromSec[0].toInt() and 0xff,
                fromSec[1].toInt() and 0xff,
                fromSec[2].toInt() and 0xff,
            )
        }
        // Failures in these two BTS reads are not caught and reach the caller.
        val major = readU8(BleUuids.FW_MAJOR_VERSION)
        val minor = readU8(BleUuids.FW_MINOR_VERSION)
        return try {
            // A failed revision read is the only case caught here, and it falls back to the layout
            // explained below.
            FirmwareVersion(major, minor, readU8(BleUuids.FW_REVISION_VERSION))
        } catch (e: Throwable) {
            // Without a readable revision, the minor value is reported as revision.
            FirmwareVersion(major, 0, minor)
        }
    }

    suspend fun readHardwareVersionString(): String? =
        runCatching {
            // NUL bytes become spaces and are then trimmed, so "HW1\0\0" becomes "HW1". A failed
            // read returns null.
            peripheral.read(secHwVer).decodeToString().replace('\u0000', ' ').trim()
        }.getOrNull()

    suspend fun getSerialNumber(): String {
        val bytes = peripheral.read(
            characteristicOf(bagTagService, BleUuids.SERIAL_NUMBER),
        )
        // An empty read leads to a second read of the same characteristic through readU8, which
        // returns "0" if that read is empty too.
        return if (bytes.isNotEmpty()) bytesToAscii(bytes) else readU8(BleUuids.SERIAL_NUMBER).toString()
    }

    /**
     * Writes passenger data, wrapped when a confidentiality session exists.
     */
    suspend fun writePaxDataOrSecurePayload(paxAscii: ByteArray) {
        Napier.i("V21 PaxData plaintext/wrapped ${paxAscii.size} B", tag = "BLE_PROTOCOL_V21")
        // Wrapped with the PAX characteristic ID when a session exists, and written as plaintext
        // otherwise.
        val wire = confidentialitySession?.wrap(
            BleConstants.SEC_V1_CHAR_ID_BTS_PAXDATA,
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
        // Same wrap-or-plaintext rule, using the secure-payload characteristic ID.
        val wire = confidentialitySession?.wrap(BleConstants.SEC_V1_CHAR_ID_SECURE_PAYLOAD, pl) ?: pl
        peripheral.write(
            characteristicOf(EbtSecurityBleUuids.SERVICE, EbtSecurityBleUuids.SECURE_PAYLOAD),
            wire,
            WriteType.WithResponse,
        )
    }

    /**
     * ITS nametag image flow: header, complete[1], image packets, complete[2], then state 4.
     * An exception from any step skips the rest but still runs the cleanup.
     *
     * Image packets 2+ wait for state 2 (READY) between chunks.
     */
    suspend fun sendNametagImageItsFlow(headerUtf8: String, imageBytes: ByteArray) {
        // Only the first 64 characters of the header are logged.
        Napier.i(
            "V21 ITS nametag hdr=${headerUtf8.take(64)} img=${imageBytes.size}",
            tag = "BLE_PROTOCOL_V21",
        )
        val chunkSize = BleConstants.ITS_CHUNK_SIZE_BYTES
        // This may request a larger MTU and poll for up to about 5 s before returning the current
        // write payload.
        val attPayload = ensureItsNametagMtu(peripheral)
        require(attPayload >= chunkSize) {
            "BLE MTU too small for ITS nametag (need ATT payload >= $chunkSize, got $attPayload). " +
                "Move the tag closer to the phone and retry."
        }
        // An empty image passes this check with zero chunks. The flow then writes no image packets
        // but still waits for READY_IMAGE before complete[2].
        require(imageBytes.size % chunkSize == 0) {
            "ITS nametag image size ${imageBytes.size} must be a multiple of $chunkSize"
        }
        // For example, if chunkSize were 150, a 3,000-byte image would go out in 20 chunks.
        val totalChunks = imageBytes.size / chunkSize
        val imageWriteType = itsNametagImageWriteType()
        val useGattReadStateFallback = itsNametagStateWaitsUseGattReadFallback()
        Napier.i(
            "V21 ITS nametag attPayload=$attPayload chunks=$totalChunks writeType=$imageWriteType stateReadFallback=$useGattReadStateFallback",
            tag = "BLE_PROTOCOL_V21",
        )
        // The header is zero-padded to a fixed length. Longer UTF-8 text is truncated at the byte
        // limit, which can cut a multi-byte character.
        val headerBytes = ByteArray(BleConstants.NAMETAG_HEADER_PADDED_LEN).apply {
            val src = headerUtf8.encodeToByteArray()
            src.copyInto(this, 0, 0, min(src.size, this.size))
        }

        val itsState = characteristicOf(BleUuids.NAMETAG_SERVICE, BleUuids.NAMETAG_STATE)
        val itsHeader = characteristicOf(BleUuids.NAMETAG_SERVICE, BleUuids.NAMETAG_HEADER)
        val itsXfer = characteristicOf(BleUuids.NAMETAG_SERVICE, BleUuids.NAMETAG_IMAGE_TRANSFER)
        val itsComplete = characteristicOf(BleUuids.NAMETAG_SERVICE, BleUuids.NAMETAG_TRANSFER_COMPLETE)

        coroutineScope {
            // Unlimited buffer, so the observer never suspends and no state event is dropped between
            // awaits.
            val stateEvents = Channel<Int>(Channel.UNLIMITED)
            // The observer is a child of this coroutineScope, and the finally block below cancels
            // it.
            val observeJob = launch { observeItsNametagState(itsState, stateEvents) }

            try {
                // Lets values delivered just after subscribing arrive, so draining them keeps a stale
                // state from satisfying the READY_HEADER wait.
                delay(BleConstants.ITS_NAMETAG_SUBSCRIBE_SETTLE_MS)
                // Discards whatever state values arrived during the settle delay.
                drainItsNametagStateEvents(stateEvents, "residual after subscribe")

                // Wait for READY_HEADER; if it does not arrive in time, the header is sent anyway.
                val preHeaderReady = withTimeoutOrNull(BleConstants.ITS_NAMETAG_STATE_WAIT_HEADER_MS) {
                    awaitItsNametagState(
                        peripheral,
                        itsState,
                        stateEvents,
                        intArrayOf(BleConstants.ItsNametagState.READY_HEADER),
                        BleConstants.ITS_NAMETAG_STATE_WAIT_HEADER_MS,
                        "ready for header",
                        false,
                        useGattReadStateFallback,
                    )
                }
                // A null result only means the header is written without a confirmed READY_HEADER.
                if (preHeaderReady == null) {
                    Napier.w(
                        "V21 ITS: no READY_HEADER notify after subscribe; sending header (SEC path)",
                        tag = "BLE_PROTOCOL_V21",
                    )
                }

                // Written with response, so a rejected header throws before complete[1] is sent.
                peripheral.write(itsHeader, headerBytes, WriteType.WithResponse)
                Napier.i("V21 ITS header written (${headerBytes.size} B)", tag = "BLE_PROTOCOL_V21")

                // Signals complete[1] with byte 0x01.
                peripheral.write(
                    itsComplete,
                    byteArrayOf(Payload.headerCompleteSignal),
                    WriteType.WithResponse,
                )
                // This wait has no timeout-to-null wrapper, so a missing state 2 is not skipped.
                awaitItsNametagState(
                    peripheral,
                    itsState,
                    stateEvents,
                    intArrayOf(BleConstants.ItsNametagState.READY_IMAGE),
                    BleConstants.ITS_NAMETAG_STATE_WAIT_HEADER_MS,
                    "ready for image after header",
                    rejectError = false,
                    useGattReadFallback = useGattReadStateFallback,
                )
                Napier.i("V21 ITS nametag firmware ready for image data", tag = "BLE_PROTOCOL_V21")
                // Short settle before the image transfer.
                delay(BleConstants.ITS_NAMETAG_POST_HEADER_DELAY_MS)
                // Briefly re-subscribes to auth_status. A failure is only logged, and the transfer
                // continues.
                refreshSecAuthWindow(peripheral)

                sendItsNametagImagePackets(
                    peripheral,
                    itsState,
                    itsXfer,
                    imageBytes,
                    chunkSize,
                    totalChunks,
                    imageWriteType,
                    stateEvents,
                    useGattReadStateFallback,
                )

                // Signals complete[2] with byte 0x02, only after the last READY_IMAGE wait has
                // succeeded.
                peripheral.write(
                    itsComplete,
                    byteArrayOf(Payload.imageCompleteSignal),
                    WriteType.WithResponse,
                )
                Napier.i("V21 ITS nametag complete[2] sent", tag = "BLE_PROTOCOL_V21")

                // The read fallback is off here, so only a notify can confirm the display update, not a
                // polled value.
                awaitItsNametagState(
                    peripheral,
                    itsState,
                    stateEvents,
                    intArrayOf(BleConstants.ItsNametagState.DISPLAY_UPDATED),
                    BleConstants.ITS_NAMETAG_STATE_WAIT_DISPLAY_MS,
                    "display updated",
                    rejectError = true,
                    useGattReadFallback = false,
                )
                Napier.i("V21 ITS nametag DISPLAY_UPDATED (notify verified)", tag = "BLE_PROTOCOL_V21")

                // The pause length comes from the platform helper, and a value of 0 skips it.
                val postDisplayDelayMs = itsNametagPostDisplayUpdatedDelayMs()
                if (postDisplayDelayMs > 0L) {
                    Napier.i("V21 ITS nametag post-display delay ${postDisplayDelayMs}ms", tag = "BLE_PROTOCOL_V21")
                    delay(postDisplayDelayMs)
                }
            } finally {
                // Runs on success and on failure, so the observer never outlives this call.
                observeJob.cancel()
                // The channel is closed after the cancel, so no further value is sent into it.
                stateEvents.close()
            }
        }
    }

    /** Null when the read fails or returns no data; a lost connection is rethrown. */
    private suspend fun readItsNametagState(
        peripheral: Peripheral,
        itsState: Characteristic,
    ): Int? {
        // Checks the connection before reading, and throws NotConnectedException if the link is
        // down.
        ensureItsNametagConnected(peripheral, "ITS state read")
        // Read errors other than a lost connection become null, so the caller just polls again.
        return runCatching {
            peripheral.read(itsState).firstOrNull()?.toInt()?.and(0xff)
        }.onFailure { e ->
            if (e is NotConnectedException) throw e
        }.getOrNull()
    }

    /**
     * Subscribes to auth_status for the settle time and then cancels, discarding every value. Any
     * failure is logged and not thrown.
     */
    private suspend fun refreshSecAuthWindow(peripheral: Peripheral) {
        runCatching {
            coroutineScope {
                // Briefly re-subscribe to auth_status.
                val observer = launch { peripheral.observe(secStatus).collect { } }
                delay(BleConstants.SEC_AUTH_CCCD_REFRESH_SETTLE_MS)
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
        // Only the Disconnected state throws. Other states, such as Connecting, let the wait
        // continue.
        if (peripheral.state.value is State.Disconnected) {
            throw NotConnectedException("BLE disconnected during $phase")
        }
    }

    private suspend fun drainItsNametagStateEvents(stateEvents: Channel<Int>, label: String) {
        // Uses the non-suspending tryReceive, so this returns as soon as the buffer is empty and
        // never waits for new values.
        while (!stateEvents.isEmpty) {
            val v = stateEvents.tryReceive().getOrNull() ?: break
            Napier.d("ITS NAMETAG_STATE=$v (drained $label)", tag = "BLE_PROTOCOL_V21")
        }
    }

    /**
     * Writes the image in fixed-size chunks, gating each chunk after the first, and the
     * complete[2] signal, on READY_IMAGE.
     */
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
            // The first packet relies on the READY_IMAGE the caller already awaited. Each later
            // packet needs a new READY_IMAGE, and INVALID or UNSUPPORTED_FORMAT now abort the
            // transfer.
            if (packetIndex > 0) {
                awaitItsNametagState(
                    peripheral = peripheral,
                    itsState = itsState,
                    stateEvents = stateEvents,
                    targets = intArrayOf(BleConstants.ItsNametagState.READY_IMAGE),
                    timeoutMs = BleConstants.ITS_NAMETAG_STATE_WAIT_PACKET_MS,
                    phase = "before image packet ${packetIndex + 1}",
                    rejectError = true,
                    useGattReadFallback = stateReadFallback,
                )
            }
            // end never passes the array size, because the caller required the size to be a
            // multiple of chunkSize.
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
            targets = intArrayOf(BleConstants.ItsNametagState.READY_IMAGE),
            timeoutMs = BleConstants.ITS_NAMETAG_STATE_WAIT_PACKET_MS,
            phase = "before complete[2] after $packetIndex packets",
            rejectError = true,
            useGattReadFallback = stateReadFallback,
        )
    }

    /**
     * Waits for one of the target states, mainly from notifications and optionally from GATT
     * reads, within timeoutMs. On timeout it reports the last state it saw.
     */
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
        // -1 stands for no state seen yet, and the timeout message prints it as "none".
        var lastState = -1
        try {
            return withTimeout(timeoutMs) {
                while (true) {
                    ensureItsNametagConnected(peripheral, phase)
                    // Each pass waits up to ITS_NAMETAG_STATE_POLL_MS for a notification, so the
                    // connection check above runs at least that often.
                    var v: Int? = withTimeoutOrNull(BleConstants.ITS_NAMETAG_STATE_POLL_MS) {
                        stateEvents.receive()
                    }
                    // Without the fallback, a quiet poll interval just loops again, and only
                    // notifications can satisfy the wait.
                    if (v == null && useGattReadFallback) {
                        v = readItsNametagState(peripheral, itsState)
                    }
                    val current = v ?: continue
                    lastState = current
                    // In reject mode, INVALID and UNSUPPORTED_FORMAT end the flow with an error.
                    if (rejectError && current == BleConstants.ItsNametagState.INVALID) {
                        error("ITS nametag firmware reported INVALID_DATA (state=5) during $phase.")
                    }
                    if (rejectError && current == BleConstants.ItsNametagState.UNSUPPORTED_FORMAT) {
                        error("ITS nametag firmware reported UNSUPPORTED_FORMAT (state=6) during $phase.")
                    }
                    // When reject mode is off, the same two states are taken as leftovers from an
                    // earlier transfer and skipped.
                    if (!rejectError && (current == BleConstants.ItsNametagState.INVALID || current == BleConstants.ItsNametagState.UNSUPPORTED_FORMAT)) {
                        Napier.d(
                            "ITS nametag state=$current during $phase (residual from previous transfer, waiting for $targetSet)…",
                            tag = "BLE_PROTOCOL_V21",
                        )
                        continue
                    }
                    // State 3 (busy) is never returned; keep waiting.
                    if (current == BleConstants.ItsNametagState.BUSY) {
                        Napier.d(
                            "ITS nametag BUSY during $phase, waiting…",
                            tag = "BLE_PROTOCOL_V21",
                        )
                        continue
                    }
                    // A state that is not a target is logged and skipped until the timeout.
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
            // Turns the timeout into an IllegalStateException with the phase and last state in its
            // message. The cancellation is kept as the cause.
            throw IllegalStateException(
                "ITS nametag timed out after ${timeoutMs}ms waiting for state $targetSet " +
                    "during $phase (last firmware state seen=${lastState.takeIf { it >= 0 } ?: "none"}).",
                e,
            )
        }
    }

    /**
     * Returns the first byte of a BTS characteristic as 0–255, or 0 when the read is empty. Read
     * errors propagate to the caller.
     */
    private suspend fun readU8(uuid: Uuid): Int {
        val b = peripheral.read(characteristicOf(bagTagService, uuid))
        return b.firstOrNull()?.toInt()?.and(0xff) ?: 0
    }

    /**
     * Only the first 16 bytes are formatted, and any bytes beyond them are ignored.
     */
    private fun bytesToUuidString(bytes: ByteArray): String {
        if (bytes.size < 16) {
            return bytes.joinToString("") { b ->
                (b.toInt() and 0xff).toString(16).padStart(2, '0')
            }
        }
        val sb = StringBuilder()
        for (i in 0 until 16) {
            // Inserts dashes before bytes 4, 6, 8 and 10, which gives the 8-4-4-4-12 grouping of
            // 32 hex digits.
            if (i == 4 || i == 6 || i == 8 || i == 10) sb.append('-')
            sb.append((bytes[i].toInt() and 0xff).toString(16).padStart(2, '0'))
        }
        return sb.toString()
    }

    /**
     * Decodes as UTF-8, and malformed sequences become replacement characters instead of throwing.
     */
    private fun bytesToAscii(bytes: ByteArray): String = bytes.decodeToString()

    private companion object {
        // The interval between GATT polls of auth_status in waitSecAuthStatus.
        private const val TOKEN_POLL_MS = 40L
    }

    /** Signal bytes for the ITS nametag transfer. */
    private object Payload {
        /**
         * The byte for complete[1] after the header, while the next constant is the byte for
         * complete[2] after the image.
         */
        const val headerCompleteSignal: Byte = 0x01
        const val imageCompleteSignal: Byte = 0x02
    }
}
