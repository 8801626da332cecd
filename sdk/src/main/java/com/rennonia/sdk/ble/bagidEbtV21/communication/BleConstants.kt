package com.rennonia.sdk.ble.bagidEbtV21.communication

object BleConstants {
    const val BLANK_DISPLAY: Byte = 0x00
    /**
     * Stored as byte -1; 0xFF needs the explicit toByte().
     */
    const val RESTORE_DISPLAY: Byte = 0xFF.toByte()

    // On-wire SEC characteristic IDs
    const val SEC_V1_CHAR_ID_SECURE_PAYLOAD: Int = 0x5E05
    const val SEC_V1_CHAR_ID_BTS_PAXDATA: Int = 0x4323
    const val SEC_V1_CHAR_ID_HBS_PROVISION: Int = 0x6E01

    // Confidentiality flag: bit 1 of SEC fw_version[3].
    internal fun prefersConfidentialityV1(fwVersionSecBytes: ByteArray?): Boolean =
        (fwVersionSecBytes?.getOrNull(3)?.toInt() ?: 0) and 0x02 != 0

    // A nonce wire of at least 96 bytes indicates confidentiality v1.
    internal fun confidentialityV1FromNonceWire(nonceWire: ByteArray): Boolean =
        nonceWire.size >= 96

    // SEC auth_status values
    enum class SecAuthStatus(val raw: Byte) {
        /**
         * Raw values must stay within 0..0x7F, because callers compare them with raw.toInt()
         * against a status masked to 0..255.
         */
        IDLE(0x00),
        AWAITING_CERT(0x01),
        CERT_VERIFIED(0x02),
        AWAITING_TOKEN(0x03),
        AUTHORIZED(0x04),
        REJECTED(0x05),
        /** Certificate upload received; same value as [CERT_VERIFIED]. */
        CERT_RECEIVED(0x02),
        /** Nonce issued, the tag waits for the backend transaction token; same value as [AWAITING_TOKEN]. */
        TRANSACTION_PENDING(0x03),
        /** Authorized, with the auth window held open. */
        AUTHORIZED_STABLE(0x06)
    }

    // SEC direction byte
    const val DIR_C_TO_D: Byte = 0x00
    const val DIR_D_TO_C: Byte = 0x01

    // Chunk size for SEC writes without response.
    const val SEC_CHUNK_WRITE_WITHOUT_RESPONSE = 200

    // ITS nametag image chunk size.
    const val ITS_CHUNK_SIZE_BYTES = 150

    // Settle delay after subscribing to ITS nametag notifications.
    const val ITS_NAMETAG_SUBSCRIBE_SETTLE_MS: Long = 50L
    // Polling interval for the ITS nametag state (ms).
    const val ITS_NAMETAG_STATE_POLL_MS: Long = 2_500L
    // SEC auth_status subscribe / re-subscribe settle time (ms).
    const val SEC_AUTH_CCCD_REFRESH_SETTLE_MS: Long = 100L
    // Time window for SEC authorization (ms).
    const val SEC_AUTH_WINDOW_MS: Long = 120_000L

    /** Settle delay after subscribing to SEC nonce notifications. */
    const val SEC_NONCE_SUBSCRIBE_SETTLE_MS: Long = 50L
    /** Delay between SEC handshake chunks. */
    const val SEC_HANDSHAKE_CHUNK_DELAY_MS: Long = 5L

    // ── Advertising nametag ───────────────────

    const val ITS_NAMETAG_POST_HEADER_DELAY_MS: Long = 100L

    const val ITS_NAMETAG_STATE_WAIT_HEADER_MS: Long = 15_000L
    const val ITS_NAMETAG_STATE_WAIT_PACKET_MS: Long = 60_000L
    const val ITS_NAMETAG_STATE_WAIT_DISPLAY_MS: Long = 60_000L

    /**
     * 11 bytes of UTF-8, encoded once when the object loads.
     */
    val SEC_INFO_UTF8_BYTES: ByteArray = "EBT-conf-v1".encodeToByteArray()

    /**
     * This 14-character header is padded to NAMETAG_HEADER_PADDED_LEN, so it must stay within 30
     * bytes.
     */
    const val NAMETAG_HEADER: String = "P5 240 400 16 "
    const val NAMETAG_HEADER_PADDED_LEN = 30
    /**
     * 153 minus the 3-byte ATT header gives 150, which is exactly ITS_CHUNK_SIZE_BYTES, so one
     * image chunk fits in one write.
     */
    const val PREFERRED_MTU = 153

    // ITS nametag state values
    object ItsNametagState {
        const val READY_HEADER = 1
        const val READY_IMAGE = 2
        const val BUSY = 3
        const val DISPLAY_UPDATED = 4
        const val INVALID = 5
        const val UNSUPPORTED_FORMAT = 6
    }
}
