/*
 * Runs the nametag transfer as an extension on BagIdBleProtocol with its own state channel. It
 * subscribes, lets notifications settle and drains them, then waits for
 * awaitItsNametagReadyHeader, writing the header even if that wait times out. Next it marks the
 * header complete, waits for READY_IMAGE and sends packets through sendItsNametagImagePackets.
 * Finally it marks the transfer complete and waits for DISPLAY_UPDATED from notifications only.
 * The observer is cancelled and the channel closed on every exit path.
 */
package com.rennonia.sdk.ble.bagidEbt.communication

import com.juul.kable.Characteristic
import com.juul.kable.WriteType

import io.github.aakira.napier.Napier

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * V20 ITS nametag: header, complete[1], READY_IMAGE, imager chunks, complete[2], DISPLAY_UPDATED.
 */
internal suspend fun BagIdBleProtocol.sendNametagSequence(
    itsHeader: Characteristic,
    headerBytes: ByteArray,
    itsComplete: Characteristic,
    itsState: Characteristic,
    stateReadFallback: Boolean,
    itsXfer: Characteristic,
    imageBytes: ByteArray,
    chunkSize: Int,
    totalChunks: Int,
    imageWriteType: WriteType
) = coroutineScope {
    // An unlimited channel never refuses a send for lack of capacity, so no notified state is lost
    // while a wait is pending.
    val stateEvents = Channel<Int>(Channel.UNLIMITED)
    val observeJob = launch { observeItsNametagState(itsState, stateEvents) }
    try {
        // After a 50 ms pause, states that arrived right after subscribing are drained so they
        // cannot satisfy the waits below.
        delay(BleConstants.ITS_NAMETAG_SUBSCRIBE_SETTLE_MS)
        drainItsNametagStateEvents(stateEvents, "residual after subscribe")
        // withTimeoutOrNull gives null after 15000 ms, and the transfer continues instead of
        // failing.
        val headerReady = withTimeoutOrNull(BleConstants.ITS_NAMETAG_STATE_WAIT_HEADER_MS) {
            awaitItsNametagReadyHeader(itsState, stateEvents, stateReadFallback)
        }
        if (headerReady == null) {
            Napier.w("V20 ITS: no READY_HEADER notify; sending header anyway", tag = "BLE_PROTOCOL")
        }
        peripheral.write(itsHeader, headerBytes, WriteType.WithResponse)
        Napier.i("V20 ITS header written (${headerBytes.size} B)", tag = "BLE_PROTOCOL")

        peripheral.write(
            itsComplete,
            byteArrayOf(BagIdBleProtocol.PayloadBytes.headerCompleteByte),
            WriteType.WithResponse,
        )
        // rejectError is left false here, so states 5 and 6 are only logged and waited past until
        // the 15000 ms timeout.
        awaitItsNametagState(
            peripheral,
            itsState,
            stateEvents,
            intArrayOf(BleConstants.ItsNametagState.READY_IMAGE),
            BleConstants.ITS_NAMETAG_STATE_WAIT_HEADER_MS,
            "ready for image after header",
            useGattReadFallback = stateReadFallback,
        )
        Napier.i("V20 ITS nametag firmware ready for image data", tag = "BLE_PROTOCOL")
        delay(BleConstants.ITS_NAMETAG_POST_HEADER_DELAY_MS)

        sendItsNametagImagePackets(
            peripheral,
            itsState,
            itsXfer,
            imageBytes,
            chunkSize,
            totalChunks,
            imageWriteType,
            stateEvents,
            stateReadFallback,
        )

        peripheral.write(
            itsComplete,
            byteArrayOf(BagIdBleProtocol.PayloadBytes.markTransferCompleteByte),
            WriteType.WithResponse,
        )
        Napier.i("V20 ITS nametag complete[2] sent", tag = "BLE_PROTOCOL")
        // With the read fallback off, only a notified DISPLAY_UPDATED ends this wait. If that
        // notification never comes, the wait fails after 60000 ms even when the state could be
        // read.
        awaitItsNametagState(
            peripheral,
            itsState,
            stateEvents,
            intArrayOf(BleConstants.ItsNametagState.DISPLAY_UPDATED),
            BleConstants.ITS_NAMETAG_STATE_WAIT_DISPLAY_MS,
            "display updated",
            useGattReadFallback = false,
        )
        Napier.i("V20 ITS nametag DISPLAY_UPDATED (notify verified)", tag = "BLE_PROTOCOL")
        val settleMs = itsNametagPostDisplayUpdatedDelayMs()
        // A settle delay of zero or less is skipped entirely.
        if (settleMs > 0) {
            Napier.i("V20 ITS nametag post-display delay ${settleMs}ms", tag = "BLE_PROTOCOL")
            delay(settleMs)
        }
    } finally {
        // coroutineScope waits for observeJob, so cancelling it lets the call return; closing the
        // channel afterwards makes any later send fail instead of queueing.
        observeJob.cancel()
        stateEvents.close()
    }
}
