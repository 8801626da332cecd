/*
 * Wraps a connected Kable Peripheral with BagId commands. Display and debug commands are single
 * acknowledged writes, and device details are read and decoded from raw bytes. The baggage tag
 * string is written in chunks, and the nametag image goes through a multi-step transfer. In that
 * transfer, a collector pushes unsigned state bytes from notifications into a channel. Writes
 * alternate with awaitItsNametagState, which reads from that channel, can fall back to GATT reads,
 * rejects error states and enforces timeouts. The internal helpers take the channel as a
 * parameter, so other code can run the same waits with its own collector.
 */
package com.rennonia.sdk.ble.bagidEbt.communication

import com.rennonia.sdk.ble.bagidEbt.domain.FirmwareVersion
import com.juul.kable.Characteristic
import com.juul.kable.NotConnectedException
import com.juul.kable.Peripheral
import com.juul.kable.State
import com.juul.kable.WriteType
import com.juul.kable.characteristicOf
import io.github.aakira.napier.Napier
import kotlin.uuid.Uuid
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

private const val TAG = "BLE_PROTOCOL"

// This class communicates with the BLE device with BagId specific commands.
internal class BagIdBleProtocol(
    internal val peripheral: Peripheral,
    /** Maximum ATT write payload; [writeBaggageTag] splits its data into chunks of this size (at least 20 bytes). */
    private val maxAttWritePayload: Int,
) {

    /**
     * Writes a fixed twelve-byte payload to the clear-display characteristic with a write
     * response, so the call suspends until the peripheral acknowledges it.
     */
    suspend fun clearBagTagDisplay() {
        Napier.i("clearBagTagDisplay() called", tag = "BLE_PROTOCOL")
        try {
//        "CLEAR BAGTAG" bytes
            peripheral.write(
                characteristic = characteristicOf(
                    BleUuids.BAGID_SERVICE,
                    BleUuids.CLEAR_DISPLAY
                ),
                data = byteArrayOf(
                    0x43.toByte(),
                    0x4c.toByte(),
                    0x45.toByte(),
                    0x41.toByte(),
                    0x52.toByte(),
                    0x20.toByte(),
                    0x42.toByte(),
                    0x41.toByte(),
                    0x47.toByte(),
                    0x54.toByte(),
                    0x41.toByte(),
                    0x47.toByte()
                ),
                writeType = WriteType.WithResponse,
            )
        } catch (t: Throwable) {
            // Any failure, including coroutine cancellation, is logged and then rethrown
            // unchanged, so callers still see the original exception.
            Napier.e("clearBagTagDisplay failed: ${t.message}", tag = "BLE_PROTOCOL")
            throw t
        }
    }

    suspend fun hideTicketDisplay() {
        // Blanks the BagTag ticket screen.
        Napier.i("hideTicketDisplay() BTS 0x4326", tag = "BLE_PROTOCOL")
        // Writes the single byte BLANK_DISPLAY (0) with a response; restoreTicketDisplay writes to
        // a separate characteristic to bring the screen back.
        peripheral.write(
            characteristic = characteristicOf(BleUuids.BAGID_SERVICE, BleUuids.BLANK_DISPLAY),
            data = byteArrayOf(BleConstants.BLANK_DISPLAY),
            writeType = WriteType.WithResponse,
        )
    }

    suspend fun restoreTicketDisplay() {
        // Restores the BagTag ticket screen.
        Napier.i("restoreTicketDisplay() BTS 0x4327", tag = "BLE_PROTOCOL")
        // Writes RESTORE_DISPLAY, which is -1 as a signed Byte and goes out as 0xFF, and waits for
        // the acknowledgement before returning.
        peripheral.write(
            characteristic = characteristicOf(BleUuids.BAGID_SERVICE, BleUuids.RESTORE_DISPLAY),
            data = byteArrayOf(BleConstants.RESTORE_DISPLAY),
            writeType = WriteType.WithResponse,
        )
    }

    suspend fun initiateNetworkConnection() {
        Napier.i("initiateNetworkConnection()", tag = "BLE_PROTOCOL")
        // Writes the single byte 0x31 to a characteristic of the debug service rather than the
        // BagId service; a failure propagates to the caller without being logged.
        peripheral.write(
            characteristic = characteristicOf(
                BleUuids.BAGID_DEBUG,
                BleUuids.DEBUG_INIT_NET
            ),
            data = byteArrayOf(0x31.toByte()),
            writeType = WriteType.WithResponse,
        )
    }

    suspend fun initiateGNSS() {
        Napier.i("initiateGNSS()", tag = "BLE_PROTOCOL")
        // Same one-byte 0x31 write as initiateNetworkConnection, aimed at the GNSS characteristic
        // of the debug service.
        peripheral.write(
            characteristic = characteristicOf(
                BleUuids.BAGID_DEBUG,
                BleUuids.DEBUG_INIT_GNSS
            ),
            data = byteArrayOf(0x31.toByte()),
            writeType = WriteType.WithResponse,
        )
    }

    /**
     * Major, minor and revision are three separate single-byte reads done in that order; each is
     * unsigned (0..255), and an empty response gives 0.
     */
    suspend fun getFwVersion(): FirmwareVersion {
        val major = readU8FromBagIdService(BleUuids.FW_MAJOR_VERSION)
        val minor = readU8FromBagIdService(BleUuids.FW_MINOR_VERSION)
        // Only the revision is optional: any failure while reading it yields 0, while a failure
        // reading major or minor propagates. Example: reads of 2 and 5 with a failing revision
        // give FirmwareVersion(2, 5, 0).
        val revision = runCatching {
            readU8FromBagIdService(BleUuids.FW_REVISION_VERSION)
        }.getOrDefault(0)

        return FirmwareVersion(
            major = major,
            minor = minor,
            revision = revision,
        )
    }

    suspend fun getBatteryLife(): Int {
        val data = peripheral.read(characteristicOf(BleUuids.BAGID_SERVICE, BleUuids.BATTERY_LEVEL))
        // Masking makes the byte unsigned, so 0xFF reports 255 rather than -1; an empty response
        // reports 0.
        return data.firstOrNull()?.toInt()?.and(0xFF) ?: 0
    }

    suspend fun getGUID(): String {
        val data = peripheral.read(characteristicOf(BleUuids.BAGID_SERVICE, BleUuids.GUID))
        // The raw bytes are rendered as hex by bytesToUuidString; their length is not checked
        // here.
        return bytesToUuidString(data)
    }

    suspend fun getSerialNumber(): String {
        val serialBytes = peripheral.read(
            characteristicOf(BleUuids.BAGID_SERVICE, BleUuids.SERIAL_NUMBER)
        )
        // Non-empty data is decoded as UTF-8 text. On an empty response, the same characteristic
        // is read again as one unsigned byte, which gives "0" if that read is empty too.
        if (serialBytes.isNotEmpty()) return bytesToString(serialBytes)
        return readU8FromBagIdService(BleUuids.SERIAL_NUMBER).toString()
    }

    /**
     * Writes the exported bag tag string to the passenger data characteristic, split into chunks
     * when it is larger than the write payload.
     * @throws Throwable if a write operation fails
     */
    suspend fun writeBaggageTag(exportedTagString: String) {
        // Size is measured in UTF-8 bytes, not characters, so non-ASCII text takes more room than
        // its length suggests.
        val dataBytes = exportedTagString.encodeToByteArray()
        // A payload below 20 is raised to 20. Example: maxAttWritePayload 20 and a 45-byte tag
        // give chunks of 20, 20 and 5 bytes, written in that order.
        val payloadMtu = maxOf(maxAttWritePayload, 20)
        val chunks = if (dataBytes.size <= payloadMtu) {
            listOf(dataBytes)
        } else {
            splitIntoChunks(dataBytes, payloadMtu)
        }
        Napier.i(
            "writeBaggageTag bytes=${dataBytes.size} chunks=${chunks.size}",
            tag = "BLE_PROTOCOL",
        )
        // Chunks go to the same characteristic strictly one after another, and each write waits
        // for its response. A failed chunk ends the loop, so later chunks are never sent.
        chunks.forEachIndexed { index, chunk ->
            try {
                peripheral.write(
                    characteristic = characteristicOf(BleUuids.BAGID_SERVICE, BleUuids.PASSENGER_DATA),
                    data = chunk,
                    writeType = WriteType.WithResponse,
                )
            } catch (t: Throwable) {
                Napier.e("writeBaggageTag chunk $index failed: ${t.message}", tag = "BLE_PROTOCOL")
                throw t
            }
            // With more than one chunk, a 10 ms pause follows every write, including the last; a
            // single-chunk write has no pause.
            if (chunks.size > 1) {
                delay(10L)
            }
        }
        Napier.i("writeBaggageTag completed", tag = "BLE_PROTOCOL")
    }

    suspend fun sendNametag(
        headerUtf8: String,
        imageBytes: ByteArray,
    ) {
        // The header is written first, then the image in fixed-size packets gated on the firmware state.
        Napier.i(
            "V20 ITS nametag hdr=${headerUtf8.take(64)} img=${imageBytes.size}",
            tag = "BLE_PROTOCOL",
        )
        // Packets are fixed at 150 bytes. The ATT payload returned by ensureItsNametagMtu must
        // hold one whole packet, otherwise require throws IllegalArgumentException before anything
        // is written.
        val packetSize = BleConstants.ITS_CHUNK_SIZE_BYTES
        val negotiatedPayload = ensureItsNametagMtu(peripheral)
        require(negotiatedPayload >= packetSize) {
            "BLE MTU too small for ITS nametag (need ATT payload >= $packetSize, got $negotiatedPayload)."
        }
        // The image is never padded: 3000 bytes give 20 packets, while 3001 bytes fail here.
        // sendItsNametagImagePackets relies on this, because it copies whole packets without
        // clamping the last one.
        require(imageBytes.size % packetSize == 0) {
            "ITS nametag image size ${imageBytes.size} must be a multiple of $packetSize"
        }
        val expectedPackets = imageBytes.size / packetSize
        // Write type and read fallback are chosen once and then used for every packet and every
        // state wait of this transfer.
        val imageWriteType = itsNametagImageWriteType()
        val stateWaitReadFallback = itsNametagStateWaitsUseGattReadFallback()
        Napier.i(
            "V20 ITS nametag attPayload=$negotiatedPayload chunks=$expectedPackets writeType=$imageWriteType stateReadFallback=$stateWaitReadFallback",
            tag = "BLE_PROTOCOL",
        )

        val headerBytes = headerUtf8.encodeToByteArray()
        val itsService = BleUuids.NAMETAG_SERVICE
        val itsState = characteristicOf(itsService, BleUuids.NAMETAG_STATE)
        val itsHeader = characteristicOf(itsService, BleUuids.NAMETAG_HEADER)
        val itsImage = characteristicOf(itsService, BleUuids.NAMETAG_IMAGE_TRANSFER)
        val itsComplete = characteristicOf(itsService, BleUuids.NAMETAG_TRANSFER_COMPLETE)

        // coroutineScope does not return until its children finish, so the collector has to be
        // cancelled in finally or this call would never complete.
        coroutineScope {
            // The NOTIFY collector lives only for this transfer and is cancelled when it ends.
            val stateEvents = Channel<Int>(Channel.BUFFERED)
            val stateCollector = launch {
                peripheral.observe(itsState).collect {
                    // Each notification contributes its first byte as an unsigned state, and empty
                    // notifications are ignored. trySend never suspends, so a full buffer drops
                    // the value instead of blocking the collector.
                    if (it.isNotEmpty()) stateEvents.trySend(it.first().toInt().and(0xFF))
                }
            }

            try {
                // Firmware must be READY before the header is written.
                val preHeaderState = awaitItsNametagState(
                    peripheral = peripheral,
                    itsState = itsState,
                    stateEvents = stateEvents,
                    targets = intArrayOf(0x00),
                    timeoutMs = 60000L,
                    phase = "before header",
                    useGattReadFallback = stateWaitReadFallback,
                )
                Napier.i("ITS nametag pre-header state=$preHeaderState", tag = "BLE_PROTOCOL")
                // Clears states queued during the first wait, so they cannot satisfy the wait that
                // follows the header.
                drainItsNametagStateEvents(stateEvents, "before header")

                // The header goes out in one write with no chunking, followed by
                // headerCompleteByte on the complete characteristic; only after both does the code
                // wait for state 0x01.
                peripheral.write(itsHeader, headerBytes, WriteType.WithResponse)
                peripheral.write(
                    itsComplete,
                    byteArrayOf(PayloadBytes.headerCompleteByte),
                    WriteType.WithResponse,
                )
                awaitItsNametagState(
                    peripheral = peripheral,
                    itsState = itsState,
                    stateEvents = stateEvents,
                    targets = intArrayOf(0x01),
                    timeoutMs = 60000L,
                    phase = "after header write",
                    useGattReadFallback = stateWaitReadFallback,
                )
                Napier.i("ITS nametag header-write-complete ACK", tag = "BLE_PROTOCOL")

                // This returns only after the last packet and a final READY_IMAGE wait, so the
                // complete marker below is written once the firmware has taken every packet.
                sendItsNametagImagePackets(
                    peripheral = peripheral,
                    itsState = itsState,
                    itsImage = itsImage,
                    imageBytes = imageBytes,
                    packetSize = packetSize,
                    expectedPackets = expectedPackets,
                    imageWriteType = imageWriteType,
                    stateEvents = stateEvents,
                    useGattReadFallback = stateWaitReadFallback,
                )

                peripheral.write(
                    itsComplete,
                    byteArrayOf(PayloadBytes.markTransferCompleteByte),
                    WriteType.WithResponse,
                )
                // Accepts state 0x00 or 0x04; unlike the header waits, states 5 and 6 fail
                // immediately here.
                awaitItsNametagState(
                    peripheral = peripheral,
                    itsState = itsState,
                    stateEvents = stateEvents,
                    targets = intArrayOf(0x00, 0x04),
                    timeoutMs = BleConstants.ITS_NAMETAG_STATE_WAIT_DISPLAY_MS,
                    phase = "after complete",
                    rejectError = true,
                    useGattReadFallback = stateWaitReadFallback,
                )
            } finally {
                stateCollector.cancel()
            }
        }
        Napier.i("V20 ITS nametag finished", tag = "BLE_PROTOCOL")
    }

    /**
     * Precondition: imageBytes.size must be a multiple of packetSize, because copyOfRange throws
     * IndexOutOfBoundsException when the last range passes the end. Only packets after the first
     * are gated here. Example with 3 packets: write 1, wait, write 2, wait, write 3, then the
     * final wait.
     */
    internal suspend fun sendItsNametagImagePackets(
        peripheral: Peripheral,
        itsState: Characteristic,
        itsImage: Characteristic,
        imageBytes: ByteArray,
        packetSize: Int,
        expectedPackets: Int,
        imageWriteType: WriteType,
        stateEvents: Channel<Int>,
        useGattReadFallback: Boolean,
    ) {
        var offset = 0
        var sent = 0
        while (offset < imageBytes.size) {
            if (sent > 0) {
                // Wait until the firmware is ready for the next packet.
                awaitItsNametagState(
                    peripheral = peripheral,
                    itsState = itsState,
                    stateEvents = stateEvents,
                    targets = intArrayOf(BleConstants.ItsNametagState.READY_IMAGE),
                    timeoutMs = BleConstants.ITS_NAMETAG_STATE_WAIT_PACKET_MS,
                    phase = "before image packet ${sent + 1}",
                    rejectError = true,
                    useGattReadFallback = useGattReadFallback,
                )
            }
            val end = offset + packetSize
            peripheral.write(
                characteristic = itsImage,
                data = imageBytes.copyOfRange(offset, end),
                writeType = imageWriteType,
            )
            offset = end
            sent++
            if (sent == 1 || sent == expectedPackets || sent % 20 == 0) {
                Napier.i("V20 ITS nametag packet $sent/$expectedPackets", tag = "BLE_PROTOCOL")
            }
        }
        // A last READY_IMAGE wait confirms that the firmware took the final packet before the
        // caller marks the transfer complete.
        awaitItsNametagState(
            peripheral = peripheral,
            itsState = itsState,
            stateEvents = stateEvents,
            targets = intArrayOf(BleConstants.ItsNametagState.READY_IMAGE),
            timeoutMs = BleConstants.ITS_NAMETAG_STATE_WAIT_PACKET_MS,
            phase = "before complete[2] after $sent packets",
            rejectError = true,
            useGattReadFallback = useGattReadFallback,
        )
    }

    /**
     * Returns the first state found in targets, bounded overall by timeoutMs. Each round checks
     * the connection and waits up to 2500 ms for a notified state. If none arrives and the
     * fallback is enabled, it tries one GATT read; a round with no value just repeats. A 60000 ms
     * timeout with no notifications allows about 24 rounds.
     */
    internal suspend fun awaitItsNametagState(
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
                    // Wait briefly for a notified state; optionally fall back to a GATT read.
                    val value = withTimeoutOrNull(BleConstants.ITS_NAMETAG_STATE_POLL_MS) {
                        stateEvents.receive()
                    }
                        ?: (if (useGattReadFallback) readItsNametagState(peripheral, itsState) else null)
                        ?: continue
                    lastState = value
                    // States 5 and 6 fail fast only when rejectError is set. Otherwise they are
                    // logged and the wait goes on, as for any other state that is not a target.
                    if (value == BleConstants.ItsNametagState.INVALID && rejectError) {
                        throw IllegalStateException(
                            "ITS nametag firmware reported INVALID_DATA (state=5) during $phase.",
                        )
                    }
                    if (value == BleConstants.ItsNametagState.UNSUPPORTED_FORMAT && rejectError) {
                        throw IllegalStateException(
                            "ITS nametag firmware reported UNSUPPORTED_FORMAT (state=6) during $phase.",
                        )
                    }
                    // BUSY is skipped before the target check, so a targets array that contains 3
                    // can never return 3.
                    if (value == BleConstants.ItsNametagState.BUSY) {
                        Napier.d("ITS nametag BUSY during $phase, waiting…", tag = "BLE_PROTOCOL")
                        continue
                    }
                    if (value in targetSet) {
                        return@withTimeout value
                    }
                    Napier.d(
                        "ITS nametag state $value during $phase, waiting for $targetSet…",
                        tag = "BLE_PROTOCOL",
                    )
                }
                // The loop ends only by returning a target state or throwing.
                @Suppress("UNREACHABLE_CODE")
                error("unreachable")
            }
        } catch (e: TimeoutCancellationException) {
            // Converts the coroutine timeout into IllegalStateException naming the phase and the
            // last state seen; -1 means nothing arrived and prints as none. NotConnectedException
            // from the connection check is not caught here and propagates unchanged.
            throw IllegalStateException(
                "ITS nametag timed out after ${timeoutMs}ms waiting for state $targetSet during $phase " +
                    "(last firmware state seen=${lastState.takeIf { it >= 0 } ?: "none"}).",
                e,
            )
        }
    }

    /**
     * Returns the first byte as unsigned, or null for an empty read or for any failure other than
     * NotConnectedException. That exception is rethrown, so a dropped link ends the wait instead
     * of being polled again.
     */
    private suspend fun readItsNametagState(
        peripheral: Peripheral,
        itsState: Characteristic,
    ): Int? {
        ensureItsNametagConnected(peripheral, "ITS state read")
        return runCatching {
            peripheral.read(itsState).firstOrNull()?.toInt()?.and(0xFF)
        }.getOrElse { ex ->
            if (ex is NotConnectedException) throw ex
            null
        }
    }

    private fun ensureItsNametagConnected(peripheral: Peripheral, phase: String) {
        // Only State.Disconnected throws; every other state, Disconnecting included, passes this
        // check.
        if (peripheral.state.value is State.Disconnected) {
            throw NotConnectedException("BLE disconnected during $phase")
        }
    }

    /**
     * Removes queued states without suspending and logs each one. It stops when the channel is
     * empty or tryReceive returns nothing, for example after the channel is closed.
     */
    internal suspend fun drainItsNametagStateEvents(stateEvents: Channel<Int>, label: String) {
        while (!stateEvents.isEmpty) {
            val staleState = stateEvents.tryReceive().getOrNull() ?: break
            Napier.d("ITS NAMETAG_STATE=$staleState (drained $label)", tag = "BLE_PROTOCOL")
        }
    }

    private suspend fun readU8FromBagIdService(charUuid: Uuid): Int {
        // Reads the first byte from the BagId service as unsigned (0..255); an empty response
        // gives 0 rather than an error.
        val data = peripheral.read(characteristicOf(BleUuids.BAGID_SERVICE, charUuid))
        return data.firstOrNull()?.toInt()?.and(0xFF) ?: 0
    }

    // Splits the data into consecutive chunks of at most maxChunkSize bytes.
    private fun splitIntoChunks(
        data: ByteArray,
        maxChunkSize: Int
    ): List<ByteArray> {
        val chunks = mutableListOf<ByteArray>()
        var offset = 0
        while (offset < data.size) {
            // The last chunk holds the remainder: 45 bytes with size 20 give lengths 20, 20 and 5,
            // and empty data gives an empty list. maxChunkSize must be positive; writeBaggageTag
            // always passes at least 20.
            val length = minOf(maxChunkSize, data.size - offset)
            chunks.add(data.copyOfRange(offset, offset + length))
            offset += length
        }
        return chunks
    }

    private fun bytesToUuidString(bytes: ByteArray): String {
        // Fewer than 16 bytes give plain lowercase hex with no dashes, for example 0x0A 0xFF
        // becomes "0aff". Otherwise the first 16 bytes are grouped 8-4-4-4-12, with dashes before
        // bytes 4, 6, 8 and 10, and any further bytes are ignored.
        if (bytes.size < 16) {
            return bytes.joinToString("") { it.toUByte().toString(16).padStart(2, '0') }
        }
        return buildString {
            for (i in 0..15) {
                if (i in listOf(4, 6, 8, 10)) {
                    append('-')
                }
                append(bytes[i].toUByte().toString(16).padStart(2, '0'))
            }
        }
    }

    /**
     * decodeToString treats the bytes as UTF-8 and replaces malformed sequences rather than
     * throwing.
     */
    private fun bytesToString(bytes: ByteArray): String = bytes.decodeToString()

    /**
     * These are the markers written to the transfer-complete characteristic: 0x01 after the header
     * and 0x02 after the last image packet. Both nametag flows use them.
     */
    internal object PayloadBytes {
        val headerCompleteByte: Byte = 0x01
        val markTransferCompleteByte: Byte = 0x02
    }
}
