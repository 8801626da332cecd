package com.rennonia.sdk.ble.bagidEbt

/**
 * Validation of the hex device nonce passed to authorize.
 */
object EbtAuthorizeNonce {
    /** 32 bytes as hex. */
    const val HEX_CHAR_COUNT: Int = 64

    fun isValidDeviceNonceHex(value: String): Boolean =
        value.length == HEX_CHAR_COUNT && value.all { it.isHexDigitChar() }

    /** Validation message when [isValidDeviceNonceHex] is false; null when the string is acceptable. */
    fun validationMessageOrNull(value: String): String? {
        if (value.isEmpty()) return "Device nonce is missing."
        if (value.length != HEX_CHAR_COUNT) {
            return "Device nonce must be $HEX_CHAR_COUNT hexadecimal characters (32 bytes); got ${value.length}."
        }
        if (!value.all { it.isHexDigitChar() }) {
            return "Device nonce must contain only hexadecimal characters."
        }
        return null
    }

    private fun Char.isHexDigitChar(): Boolean =
        this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
}
