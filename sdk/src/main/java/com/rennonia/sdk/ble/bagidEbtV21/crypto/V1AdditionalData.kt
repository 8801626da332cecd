package com.rennonia.sdk.ble.bagidEbtV21.crypto

import com.rennonia.sdk.ble.bagidEbtV21.communication.BleConstants

/**
 * Big-endian char id, then direction, then a zero pad; 0x2A01 client→device gives 2A 01 00 00.
 */
fun secV1Aad(charId16: Int, direction: Byte): ByteArray {
    val a = ByteArray(4)
    a[0] = ((charId16 shr 8) and 0xFF).toByte()
    a[1] = (charId16 and 0xFF).toByte()
    a[2] = direction
    a[3] = 0
    return a
}

/** AAD for client → device wrapped payloads. */
fun secV1AadClientToDevice(charId16: Int): ByteArray = secV1Aad(charId16, BleConstants.DIR_C_TO_D)

/** AAD for device → client wrapped payloads. */
fun secV1AadDeviceToClient(charId16: Int): ByteArray = secV1Aad(charId16, BleConstants.DIR_D_TO_C)
