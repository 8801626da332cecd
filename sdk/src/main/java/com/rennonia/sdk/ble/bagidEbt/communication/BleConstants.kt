package com.rennonia.sdk.ble.bagidEbt.communication

/**
 * PREFERRED_MTU is ITS_CHUNK_SIZE_BYTES plus the 3-byte ATT write header, so one full 150-byte
 * chunk fits a single write.
 */
object BleConstants {
    const val BLANK_DISPLAY: Byte = 0
    const val RESTORE_DISPLAY: Byte = -1  // 255 in unsigned

    /** Preferred ATT MTU for ITS nametag transfers. */
    const val PREFERRED_MTU = 153

    /** ITS image packet payload bytes. */
    const val ITS_CHUNK_SIZE_BYTES = 150

    /** Short delay after state subscribe before ITS wait — let notify settle. */
    const val ITS_NAMETAG_SUBSCRIBE_SETTLE_MS = 50L
    const val ITS_NAMETAG_STATE_POLL_MS = 2500L
    /** After READY_IMAGE before first imager packet. */
    const val ITS_NAMETAG_POST_HEADER_DELAY_MS = 100L
    /** Wait for READY_HEADER and for READY_IMAGE after the P5 header. */
    const val ITS_NAMETAG_STATE_WAIT_HEADER_MS = 15_000L
    /** Nametag state wait during image packet transfer. */
    const val ITS_NAMETAG_STATE_WAIT_PACKET_MS = 60_000L
    /** Wait for DISPLAY_UPDATED after the transfer is marked complete. */
    const val ITS_NAMETAG_STATE_WAIT_DISPLAY_MS = 60_000L

    /** Nametag state values reported by the firmware. */
    object ItsNametagState {
        /**
         * sendNametagSequence waits for READY_HEADER before the header, READY_IMAGE after
         * complete[1] and DISPLAY_UPDATED after complete[2].
         */
        const val READY_HEADER = 1
        const val READY_IMAGE = 2
        const val BUSY = 3
        const val DISPLAY_UPDATED = 4
        const val INVALID = 5
        const val UNSUPPORTED_FORMAT = 6
    }

    //P5 width height maxval
    //          Constants are as follows:
    //                 width=240
    //                 height=400
    //                 maxval=16 (greyscale)
    const val NAMETAG_HEADER = "P5 240 400 16 "
}
