package com.rennonia.sdk.ble.discovery

import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.juul.kable.Advertisement

/** Bluetooth company identifier used in BagID Manufacturer Data (0xBA1D). */
const val BAGID_COMPANY_IDENTIFIER: Int = 0xBA1D

/** Company ID with its bytes swapped (0x1DBA). */
private const val BAGID_COMPANY_IDENTIFIER_SWAPPED: Int = 0x1DBA

/** Length in bytes of the FICR device ID. */
const val BAGID_FICR_DEVICE_ID_BYTES: Int = 8

private const val PROD_IOS_UNIQUE_ID_OFFSET = 4
private const val PROD_ANDROID_UNIQUE_ID_OFFSET = 35

/**
 * FICR Device ID hex from this advertisement’s Manufacturer Data, or null.
 *
 * Behaviour:
 * - Try the Manufacturer Data for [BAGID_COMPANY_IDENTIFIER].
 * - Then try the byte-swapped company identifier.
 * - Otherwise fall back to the listed Manufacturer Data; if there is none, return null.
 */
fun Advertisement.bagIdAdvertisedUniqueIdHex(): String? {
    // The exact company identifier is tried first, then the byte-swapped one. Only then is any
    // listed Manufacturer Data used, whatever its company identifier.
    ficrHexFromManufacturerPayload(manufacturerData(BAGID_COMPANY_IDENTIFIER))?.let { return it }
    ficrHexFromManufacturerPayload(manufacturerData(BAGID_COMPANY_IDENTIFIER_SWAPPED))?.let { return it }

    val listed = manufacturerData ?: return null
    return ficrHexFromManufacturerPayload(listed.data)
}

/** True if the low 16 bits are the BagID company identifier in either byte order. */
fun companyIdentifierMatchesBagId(code: Int): Boolean {
    // Masking to 16 bits lets wider or sign-extended codes match; for example, 0xFFFFBA1D becomes
    // 0xBA1D.
    val u = code and 0xFFFF
    return u == BAGID_COMPANY_IDENTIFIER || u == BAGID_COMPANY_IDENTIFIER_SWAPPED
}

/**
 * Extract FICR device-id hex from a BagID vendor payload.
 *
 * Checks in order: an 8-byte payload as the id itself, a company identifier followed by the id,
 * the Android prod offset, the iOS prod offset, and finally the trailing 8 bytes.
 */
fun ficrHexFromManufacturerPayload(payload: ByteArray?): String? {
    payload ?: return null
    if (payload.size == 2) return null
    if (payload.size == BAGID_FICR_DEVICE_ID_BYTES) {
        return payload.toHexUpper()
    }

    // Company ID (either byte order) anywhere in the payload, followed by the FICR.
    companyPrefixedFicr(payload)?.let { return it }

    // Checked before the iOS offset because any payload of 43 or more bytes also fits the iOS
    // layout. Swapping the order would make this branch unreachable.
    if (payload.size >= PROD_ANDROID_UNIQUE_ID_OFFSET + BAGID_FICR_DEVICE_ID_BYTES) {
        return payload.copyOfRange(PROD_ANDROID_UNIQUE_ID_OFFSET, PROD_ANDROID_UNIQUE_ID_OFFSET + BAGID_FICR_DEVICE_ID_BYTES).toHexUpper()
    }

    // iOS prod layout: FICR at offset 4.
    if (payload.size >= PROD_IOS_UNIQUE_ID_OFFSET + BAGID_FICR_DEVICE_ID_BYTES) {
        return payload.copyOfRange(PROD_IOS_UNIQUE_ID_OFFSET, PROD_IOS_UNIQUE_ID_OFFSET + BAGID_FICR_DEVICE_ID_BYTES).toHexUpper()
    }

    // Otherwise take the trailing 8 bytes.
    return if (payload.size >= BAGID_FICR_DEVICE_ID_BYTES + 2) {
        payload.copyOfRange(payload.size - BAGID_FICR_DEVICE_ID_BYTES, payload.size).toHexUpper()
    } else {
        null
    }
}

/**
 * Find company id (LE, either byte order) anywhere in [payload] and read the 8 FICR bytes
 * starting 4 bytes after it. Stops at the first match.
 */
private fun companyPrefixedFicr(payload: ByteArray): String? {
    // This is the last index where the 2-byte company ID, 2 further bytes and the 8-byte FICR
    // still fit. For a 14-byte payload, end is 2.
    val end = payload.size - 4 - BAGID_FICR_DEVICE_ID_BYTES
    if (end < 0) return null
    for (i in 0..end) {
        if (u16LeMatchesBagIdCompany(payload, i)) {
            val ficrStart = i + 4
            return payload.copyOfRange(ficrStart, ficrStart + BAGID_FICR_DEVICE_ID_BYTES).toHexUpper()
        }
    }
    return null
}

private fun u16LeMatchesBagIdCompany(payload: ByteArray, index: Int): Boolean {
    if (index + 1 >= payload.size) return false
    // Little-endian order: the bytes 1D BA give 0xBA1D, and BA 1D give 0x1DBA, which is also
    // accepted.
    val code = (payload[index].toInt() and 0xFF) or ((payload[index + 1].toInt() and 0xFF) shl 8)
    return companyIdentifierMatchesBagId(code)
}

/**
 * Normalizes an advertised id to uppercase hex.
 *
 * Non-hex characters such as spaces or `:` are dropped; returns null unless 16 hex digits remain.
 */
fun normalizeBagIdFicrHex(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    // For example, "0a:1b:2c:3d:4e:5f:60:71" becomes "0A1B2C3D4E5F6071". Other characters are
    // dropped silently.
    val hex = raw.filter { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }.uppercase()
    return hex.takeIf { it.length == BAGID_FICR_DEVICE_ID_BYTES * 2 }
}

/**
 * Compares hex FICR ids (same byte string; endianness may differ between advert encodings).
 */
fun bagIdFicrHexEquals(seen: String?, target: String?): Boolean {
    val a = normalizeBagIdFicrHex(seen) ?: return false
    val b = normalizeBagIdFicrHex(target) ?: return false
    if (a == b) return true
    // For b = 0011223344556677, the three variants are 7766554433221100, 4455667700112233 and
    // 3322110077665544.
    if (a == reverseHexBytes(b)) return true
    if (a == swapUint32Words(b)) return true
    if (a == reverseHexBytes(swapUint32Words(b))) return true
    return false
}

/** Whether this device's advertised unique id matches [targetFicr]; a null target never matches. */
fun DiscoveredEbtBleDevice.matchesAdvertisedFicr(targetFicr: String?): Boolean =
    bagIdFicrHexEquals(advertisedUniqueId, targetFicr)

private fun reverseHexBytes(hex: String): String =
    hex.chunked(2).asReversed().joinToString("")

private fun swapUint32Words(hex: String): String {
    if (hex.length != BAGID_FICR_DEVICE_ID_BYTES * 2) return hex
    return hex.substring(8) + hex.substring(0, 8)
}

/**
 * Masking with 0xFF prints 0xFF as "ff" rather than "-1". Padding to two digits prints 0x0A as
 * "0a" rather than "a".
 */
private fun ByteArray.toHexUpper(): String = joinToString(separator = "") { b ->
    (b.toInt() and 0xFF).toString(16).padStart(2, '0')
}.uppercase()
