/*
 * Holds a three-part firmware version and checks feature support against minimum versions.
 */
package com.rennonia.sdk.ble.bagidEbt.domain

data class FirmwareVersion(
    val major: Int,
    val minor: Int,
    val revision: Int
) {
    /**
     * True from 3.1.14 upward: 3.1.13 fails, while 3.2.0 and 4.0.0 pass.
     */
    fun supportsRfidTidRead(): Boolean =
        major > 3 ||
            (major == 3 && minor > 1) ||
            (major == 3 && minor == 1 && revision >= 14)

    /**
     * Same comparison with a minimum of 3.1.15.
     */
    fun supportsHubbleIdRead(): Boolean =
        major > 3 ||
            (major == 3 && minor > 1) ||
            (major == 3 && minor == 1 && revision >= 15)

    override fun toString(): String = "$major.$minor.$revision"
}
