/*
 * Checks the byte layouts the v2.1 jobs send or accept, without any tag or link: the Hubble
 * provisioning blob and its input decoders, transaction-token decoding, the RFID TID text used on
 * attach, and the confidentiality frame. The frame test does not rely on
 * SecConfidentialityV1Session alone; it opens the frame with the JDK's AES/GCM cipher and seals
 * one itself, which fixes the IV position, the tag length and the additional data for both
 * directions.
 */
package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.HubbleWire
import com.rennonia.sdk.ble.bagidEbtV21.communication.RfidTidWire
import com.rennonia.sdk.ble.bagidEbtV21.communication.decodeEbtAuthorizationTransactionToken
import com.rennonia.sdk.ble.bagidEbtV21.crypto.SecConfidentialityV1Session
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wire rules the v2.1 jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class BagIdBleV21RulesTest {
    @Test
    fun hubbleProvisionBlobLayout() {
        // Decodes a standard base64 string to the 32-byte master key.
        val key = HubbleWire.decodeMasterKeyBase64("AAUIAtANDqtOTPzRFC1OWrPPAwXKESOQNOeeKrhjHt1=")
        // Surrounding spaces and uppercase digits are accepted for the 16-byte device id.
        val id = HubbleWire.decodeHubbleDeviceIdHex(" 00112233445566778899AABBCCDDEEFF ")
        val blob = HubbleWire.buildProvisionBlob(key, 0x0102030405060708, id)
        // The blob is 32 bytes of key + 8 bytes of time + 16 bytes of id = 56.
        assertEquals(56, blob.size)
        assertArrayEquals(ByteArray(32) { it.toByte() }, blob.copyOfRange(0, 32))
        // The time is written little-endian: 0x0102030405060708 is stored low byte first, as 08 07
        // … 01.
        assertArrayEquals(byteArrayOf(8, 7, 6, 5, 4, 3, 2, 1), blob.copyOfRange(32, 40))
        assertArrayEquals(ByteArray(16) { (it * 0x11).toByte() }, blob.copyOfRange(40, 56))
        // A key that does not decode to 32 bytes is refused.
        assertThrows(IllegalArgumentException::class.java) { HubbleWire.decodeMasterKeyBase64("AAEC") }
        // A device id shorter than 16 bytes is refused.
        assertThrows(IllegalArgumentException::class.java) { HubbleWire.decodeHubbleDeviceIdHex("0011") }
        // A status read that is empty or holds 0 means not provisioned; 1 means provisioned.
        assertEquals(listOf(false, false, true), listOf(byteArrayOf(), byteArrayOf(0), byteArrayOf(1)).map(HubbleWire::isProvisioned))
    }

    @Test
    fun transactionTokenDecoding() {
        // Surrounding whitespace is trimmed and padding is accepted.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), decodeEbtAuthorizationTransactionToken(" AQIDBA== "))
        // Padding may also be left off.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), decodeEbtAuthorizationTransactionToken("AQIDBA"))
        // A blank token is refused instead of decoding to nothing.
        assertThrows(IllegalArgumentException::class.java) { decodeEbtAuthorizationTransactionToken(" ") }
        assertThrows(IllegalArgumentException::class.java) { decodeEbtAuthorizationTransactionToken("not base64!") }
    }

    @Test
    fun rfidTidEncoding() {
        // A valid TID is sent as uppercase hex.
        assertEquals("E2801105200074AB", RfidTidWire.encodeForAttach(byteArrayOf(0xE2.toByte(), 0x80.toByte(), 0x11, 0x05, 0x20, 0x00, 0x74, 0xAB.toByte())))
        // Empty, all-zero, all-0xFF and three-byte TIDs give null, so nothing is attached for
        // them.
        assertNull(RfidTidWire.encodeForAttach(byteArrayOf()))
        assertNull(RfidTidWire.encodeForAttach(ByteArray(12)))
        assertNull(RfidTidWire.encodeForAttach(ByteArray(12) { -1 }))
        assertNull(RfidTidWire.encodeForAttach(byteArrayOf(0xE2.toByte(), 0x80.toByte(), 0x11)))
    }

    /** Frame: IV (12) || AES-256-GCM ciphertext || tag (16); additional data = char id, direction, 0. */
    @Test
    fun confidentialityFrameAndAdditionalData() {
        // Key bytes are i*7 so no two positions hold the same value.
        val key = ByteArray(32) { (it * 7).toByte() }
        val plain = "PAX".encodeToByteArray()
        // Gets a copy of the key, so the test's own array keeps the bytes it checks with, whatever
        // the session does to its argument.
        val frame = SecConfidentialityV1Session(key.copyOf()).wrap(0x4323, plain)
        assertEquals(12 + plain.size + 16, frame.size)

        // Runs AES-GCM with a 128-bit tag and the given additional data, independently of the code
        // under test.
        fun gcm(mode: Int, iv: ByteArray, aad: ByteArray, data: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(aad)
            doFinal(data)
        }
        val iv = frame.copyOfRange(0, 12)
        val body = frame.copyOfRange(12, frame.size)
        // Additional data for client-to-device is the characteristic id big-endian (0x4323 gives
        // 43 23), then direction 0, then 0.
        assertArrayEquals(plain, gcm(Cipher.DECRYPT_MODE, iv, byteArrayOf(0x43, 0x23, 0, 0), body))
        // The same frame with direction 1 fails its tag check, so a frame cannot be replayed in
        // the other direction.
        assertThrows(AEADBadTagException::class.java) { gcm(Cipher.DECRYPT_MODE, iv, byteArrayOf(0x43, 0x23, 1, 0), body) }
        // Device to client: direction 1.
        val fromDevice = iv + gcm(Cipher.ENCRYPT_MODE, iv, byteArrayOf(0x6E, 0x01, 1, 0), plain)
        // unwrap accepts a frame sealed with direction 1 and characteristic 0x6E01.
        assertArrayEquals(plain, SecConfidentialityV1Session(key.copyOf()).unwrap(0x6E01, fromDevice))
    }
}
