package com.rennonia.sdk.ble.bagidEbtV21.communication

import com.juul.kable.Characteristic
import com.juul.kable.WriteType
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs one transfer in fixed order: header, complete[1], image packets, complete[2], then state 4.
 * An exception from any step skips the rest but still runs the cleanup below.
 */
internal suspend fun CoroutineScope.sendNametagImageItsFlowBlock(
    protocol: BagIdBleProtocol,
    itsHeader: Characteristic,
    headerBytes: ByteArray,
    itsComplete: Characteristic,
    itsState: Characteristic,
    stateReadFallback: Boolean,
    itsXfer: Characteristic,
    imageBytes: ByteArray,
    chunkSize: Int,
    totalChunks: Int,
    imageWriteType: WriteType,
) {
    // Unlimited buffer, so the observer never suspends and no state event is dropped between
    // awaits.
    val stateEvents = Channel<Int>(Channel.UNLIMITED)
    val observeJob = launch { protocol.observeItsNametagState(itsState, stateEvents) }

    try {
        // Lets values delivered just after subscribing arrive, so draining them keeps a stale
        // state from satisfying the READY_HEADER wait.
        delay(50)
        protocol.drainItsNametagStateEvents(stateEvents, "residual after subscribe")

        // Wait for READY_HEADER; if it does not arrive in time, the header is sent anyway.
        val preHeaderReady = withTimeoutOrNull(15_000) {
            protocol.awaitItsNametagState(
                protocol.peripheral,
                itsState,
                stateEvents,
                intArrayOf(BagIdConstants.ITS_STATE_READY_HEADER),
                BagIdConstants.ITS_STEP_TIMEOUT_MS,
                "ready for header",
                false,
                stateReadFallback,
            )
        }
        if (preHeaderReady == null) {
            Napier.w(
                "V21 ITS: no READY_HEADER notify after subscribe; sending header (SEC path)",
                tag = "BLE_PROTOCOL_V21",
            )
        }

        protocol.peripheral.write(itsHeader, headerBytes, WriteType.WithResponse)
        Napier.i("V21 ITS header written (${headerBytes.size} B)", tag = "BLE_PROTOCOL_V21")

        protocol.peripheral.write(
            itsComplete,
            byteArrayOf(1),
            WriteType.WithResponse,
        )
        // This wait has no timeout-to-null wrapper, so a missing state 2 is not skipped.
        protocol.awaitItsNametagState(
            protocol.peripheral,
            itsState,
            stateEvents,
            intArrayOf(2),
            15_000L,
            "ready for image after header",
            requireNotify = false,
            stateReadFallback = stateReadFallback,
        )
        Napier.i("V21 ITS nametag firmware ready for image data", tag = "BLE_PROTOCOL_V21")
        // Short settle before the image transfer.
        delay(100)
        protocol.refreshSecAuthWindow(protocol.peripheral)

        protocol.sendItsNametagImagePackets(
            protocol.peripheral,
            itsState,
            itsXfer,
            imageBytes,
            chunkSize,
            totalChunks,
            imageWriteType,
            stateEvents,
            stateReadFallback,
        )

        protocol.peripheral.write(
            itsComplete,
            byteArrayOf(2),
            WriteType.WithResponse,
        )
        Napier.i("V21 ITS nametag complete[2] sent", tag = "BLE_PROTOCOL_V21")

        // The read fallback is off here, so only a notify can confirm the display update, not a
        // polled value.
        protocol.awaitItsNametagState(
            protocol.peripheral,
            itsState,
            stateEvents,
            intArrayOf(4),
            60_000L,
            "display updated",
            requireNotify = true,
            stateReadFallback = false,
        )
        Napier.i("V21 ITS nametag DISPLAY_UPDATED (notify verified)", tag = "BLE_PROTOCOL_V21")

        val postDisplayDelayMs = itsNametagPostDisplayUpdatedDelayMs()
        if (postDisplayDelayMs > 0L) {
            Napier.i("V21 ITS nametag post-display delay ${postDisplayDelayMs}ms", tag = "BLE_PROTOCOL_V21")
            delay(postDisplayDelayMs)
        }
    } finally {
        // Runs on success and on failure, so the observer never outlives this call.
        observeJob.cancel()
        stateEvents.close()
    }
}
