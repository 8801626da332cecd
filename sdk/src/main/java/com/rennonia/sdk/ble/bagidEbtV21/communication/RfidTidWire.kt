package com.rennonia.sdk.ble.bagidEbtV21.communication

/** The RFID TID read from BTS `0x432F`, as the device attach call takes it. */
object RfidTidWire {
    /**
     * Uppercase hex of the TID, or null when the tag has none (no bytes, or all `00` / all `FF`)
     * or the value is invalid (an odd byte count: TID memory is read in 16-bit words).
     */
    fun encodeForAttach(tid: ByteArray): String? {
        if (tid.isEmpty() || tid.size % 2 != 0) return null
        if (tid.all { it == 0.toByte() } || tid.all { it == 0xFF.toByte() }) return null
        return tid.joinToString("") { b -> (b.toInt() and 0xff).toString(16).padStart(2, '0').uppercase() }
    }
}
