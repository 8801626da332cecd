/*
 * Runs each v2.1 job end to end on BagIdBleHost's single process-wide BLE object against a
 * StandInBagIdV21Tag registered on StandInBleRadio. Every test calls connected() first, which
 * registers the tag (or reuses one already registered under the same id), scans until it is found,
 * connects, and waits for state to show the device. Jobs that need confidentiality call
 * authorize(), which runs the certificate step, reads the device nonce recorded by
 * BleAuthHandshakeMock, and submits a token from TestPki bound to that nonce. Because the BLE
 * object and the radio outlive a single test, setUp installs the client chain and tearDown
 * disconnects, resets the radio and clears the chain.
 */
package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.BagIdBleHost
import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.bagidEbt.BleAuthHandshakeMock
import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.FirmwareVersion
import com.rennonia.sdk.ble.bagidEbt.formatTicketForTransfer
import com.rennonia.sdk.ble.bagidEbtV21.communication.HubbleWire
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.models.ticket.Baggage
import com.rennonia.sdk.models.ticket.EbtTicket
import com.rennonia.sdk.models.ticket.Passenger
import com.rennonia.sdk.network.BagIdSdkSession
import com.rennonia.standin.ble.BagIdV20Gatt
import com.rennonia.standin.ble.BagIdV21Gatt
import com.rennonia.standin.ble.SecAuthStatus.AUTHORIZED
import com.rennonia.standin.ble.SecAuthStatus.AWAITING_CERT
import com.rennonia.standin.ble.SecAuthStatus.AWAITING_TOKEN
import com.rennonia.standin.ble.SecAuthStatus.CERT_RECEIVED
import com.rennonia.standin.ble.SecAuthStatus.REJECTED
import com.rennonia.standin.ble.StandInBagIdV21Tag
import com.rennonia.standin.ble.StandInBleRadio
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The v2.1 jobs, run through the SDK's process-wide BLE tag against a v2.1 stand-in tag. */
@RunWith(RobolectricTestRunner::class)
class BagIdBleV21JobsTest {
    /**
     * Shared by the whole process rather than per test, which is why tearDown has to disconnect
     * it.
     */
    private val ble = BagIdBleHost.getProcessWideBleTag()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own CA and chain.
     */
    private val pki = TestPki()
    /**
     * Twelve-byte RFID TID; readRfidTid must return it as uppercase hex.
     */
    private val tid = byteArrayOf(0xE2.toByte(), 0x80.toByte(), 0x11, 0x70, 0x20, 0x00, 0x02, 0x0A, 0x3B, 0x4C, 0x5D, 0x6E)
    private val ticket = EbtTicket(
        recordLocator = "ABC123",
        destinationAirport = "OSL",
        passenger = Passenger(surname = "Hansen", givenName = "Ole"),
        baggage = Baggage(baggageId = 1, licenseplate = "SK 123456"),
    )

    /**
     * Defaults give a plain-mode tag that has a TID; the tag trusts pki.ca, which is why the
     * session chain set in setUp passes its certificate check.
     */
    private fun connected(id: String = "BB:00:00:00:00:01", confidentiality: Boolean = false, rfidTid: ByteArray? = tid): StandInBagIdV21Tag {
        // Reuses a tag already registered under this id, so a second call in one test keeps the
        // first tag and the CA it trusts; the cast fails if a different tag type holds the id.
        val tag = StandInBleRadio.tag(id) as StandInBagIdV21Tag? ?: StandInBleRadio.register(
            StandInBagIdV21Tag(id, "00000000000000B1", pki.ca, confidentiality = confidentiality, rfidTid = rfidTid, hubbleDeviceId = ByteArray(16) { it.toByte() }),
        ) as StandInBagIdV21Tag
        runBlocking {
            // The timeouts turn a scan or connect that never finishes into a test failure instead
            // of a hang.
            withTimeout(10_000) { ble.scan(id).filterIsInstance<BagIdScanEvent.DeviceFound>().first() }
            ble.connect(id).getOrThrow()
            // connect returning is not enough: the jobs read connectedDevice, so the test waits
            // until state carries it.
            withTimeout(5_000) { ble.state.first { it.connectedDevice != null } }
        }
        return tag
    }

    private fun disconnect() = runBlocking {
        // Waits for state to clear so the next connect starts from a disconnected link.
        ble.disconnect().getOrThrow()
        withTimeout(5_000) { ble.state.first { it.connectedDevice == null } }
    }

    /** SEC handshake, then the transaction token issued for the tag's nonce and [deviceId]. */
    private fun authorize(tag: StandInBagIdV21Tag, deviceId: String = tag.guid.toString()): Result<Unit> = runBlocking {
        // Must run first: it performs the certificate part of the handshake and leaves the tag's
        // nonce in BleAuthHandshakeMock.
        ble.prepareEbtAuthorization().getOrThrow()
        // Turns the recorded nonce from hex pairs into bytes; the !! fails the test if no
        // handshake recorded one.
        val nonce = BleAuthHandshakeMock.lastDeviceNonce!!.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The result is returned rather than thrown, so the rejection test can read its message.
        ble.submitTransactionToken(pki.token(deviceId, nonce))
    }

    @Before
    fun setUp() {
        BagIdBleHost.initialize(RuntimeEnvironment.getApplication())
        // A chain issued by pki's CA, which the tag registered in connected() trusts.
        BagIdSdkSession.clientCertificateChainDer = pki.chain
    }

    @After
    fun tearDown() {
        // The result is ignored so teardown still succeeds when no link is open.
        runBlocking { ble.disconnect() }
        // Clears registered tags so no tag, and no CA it trusts, carries over into the next test.
        StandInBleRadio.reset()
        BagIdSdkSession.clientCertificateChainDer = null
    }

    @Test
    fun connectFillsDeviceAndDisconnectClearsIt() {
        val tag = connected()
        val device = ble.state.value.connectedDevice!!
        // A v2.1 tag is reported under the BagIdBleV21 identity with the 2FM model.
        assertEquals(EbtTagIdentity.BagIdBleV21(BagIdDeviceType.BAGID_2FM), device.identity)
        assertEquals(FirmwareVersion(3, 1, 15), device.firmwareVersion)
        assertEquals(tag.battery, device.batteryLevel)
        assertEquals(tag.serial, device.serialNumber)
        assertEquals(tag.guid.toString(), device.uuid)
        // A connect inside the 2 s after the tag drops the link opens a new one.
        tag.dropConnection()
        runBlocking {
            ble.connect(device.deviceId).getOrThrow()
            // A successful read proves the new link is usable, not only that connect returned.
            assertEquals(tag.battery, ble.readBattery().getOrThrow())
        }
        disconnect()
        assertFalse(tag.isConnected)
    }

    @Test
    fun secureHandshakeWithTransactionToken() {
        val tag = connected()
        authorize(tag).getOrThrow()
        assertTrue(tag.authorized)
        // Only the last four statuses are compared, so earlier entries in the history do not
        // matter.
        assertEquals(listOf(AWAITING_CERT, CERT_RECEIVED, AWAITING_TOKEN, AUTHORIZED), tag.authStatusHistory.takeLast(4))
    }

    @Test
    fun writeTicketPlain() {
        val tag = connected()
        runBlocking { ble.writeTicket(ticket).getOrThrow() }
        // In plain mode the tag stores exactly the string the formatter produces.
        assertEquals(formatTicketForTransfer(ticket), tag.ticket)
    }

    @Test
    fun writeTicketWithConfidentiality() {
        val tag = connected(confidentiality = true)
        // Confidentiality needs an authorized session before the ticket write.
        authorize(tag).getOrThrow()
        runBlocking { ble.writeTicket(ticket).getOrThrow() }
        val plain = formatTicketForTransfer(ticket)
        // The tag decrypts back to the same text that a plain write would carry.
        assertEquals(plain, tag.ticket)
        // single() also asserts that the ticket went out in exactly one write.
        val wire = tag.writesTo(BagIdV21Gatt.SERVICE, BagIdV20Gatt.PASSENGER_DATA).single()
        // Frame size is IV 12 + ciphertext as long as the text + GCM tag 16.
        assertEquals(12 + plain.length + 16, wire.size)
        // The bytes after the IV are not the plain text, so the ticket crossed the link encrypted.
        assertNotEquals(plain, wire.copyOfRange(12, 12 + plain.length).decodeToString())
    }

    @Test
    fun blankHideAndRestoreDisplay() {
        val tag = connected()
        runBlocking { ble.blankDisplay().getOrThrow() }
        assertEquals(1, tag.displayClears)
        runBlocking { ble.hideTicketDisplay().getOrThrow() }
        assertTrue(tag.ticketHidden)
        runBlocking { ble.restoreTicketDisplay().getOrThrow() }
        assertFalse(tag.ticketHidden)
    }

    @Test
    fun readBatteryFirmwareRfidTidAndHubbleId() = runBlocking<Unit> {
        val tag = connected()
        // Changed after connecting, so the read has to query the tag rather than return a value
        // kept from connect.
        tag.battery = 37
        assertEquals(37, ble.readBattery().getOrThrow())
        // Firmware comes back as dotted text, matching FirmwareVersion(3, 1, 15) seen at connect.
        assertEquals("3.1.15", ble.readFirmware().getOrThrow())
        assertEquals("E28011702000020A3B4C5D6E", ble.readRfidTid().getOrThrow())
        // The id the tag was registered with, bytes 0..15, returned as lowercase hex.
        assertEquals("000102030405060708090a0b0c0d0e0f", ble.readHubbleId().getOrThrow())
    }

    @Test
    fun readRfidTidFailsOnATagWithoutOne() {
        connected(rfidTid = null)
        val result = runBlocking { ble.readRfidTid() }
        // The failure is returned as a Result whose message names the missing TID, not thrown.
        assertTrue(result.exceptionOrNull()!!.message!!.contains("RFID TID absent"))
    }

    @Test
    fun hubbleProvision() {
        val tag = connected(confidentiality = true)
        // Provisioning runs over an authorized, confidential session.
        authorize(tag).getOrThrow()
        val id = HubbleWire.decodeHubbleDeviceIdHex("a1b2c3d4e5f60718293a4b5c6d7e8f90")
        val key = ByteArray(32) { (it + 100).toByte() }
        runBlocking {
            // A fresh tag reports not provisioned before the write.
            assertFalse(ble.isHubbleProvisioned().getOrThrow())
            // Blob from the key, a UTC time in milliseconds and the device id.
            ble.writeHubbleProvision(HubbleWire.buildProvisionBlob(key, 1_750_000_000_123, id)).getOrThrow()
            assertTrue(ble.isHubbleProvisioned().getOrThrow())
            // After provisioning, the id read back is the provisioned one, no longer the
            // registration id.
            assertEquals("a1b2c3d4e5f60718293a4b5c6d7e8f90", ble.readHubbleId().getOrThrow())
        }
        assertArrayEquals(key, tag.hubbleMasterKey)
        assertEquals(1_750_000_000_123, tag.hubbleUtcMs)
        // The single write is 12 + 56 + 16 = 84 bytes, the 56-byte blob inside the same IV-and-tag
        // frame as the confidential ticket.
        assertEquals(12 + 56 + 16, tag.writesTo(BagIdV21Gatt.HUBBLE_SERVICE, BagIdV21Gatt.HUBBLE_PROVISION).single().size)
    }

    @Test
    fun sendNametagImage() {
        val tag = connected()
        // 48 000 bytes cycling through 0..250; 251 does not divide 256, so the pattern shifts
        // across power-of-two chunk boundaries and any lost or reordered chunk changes the bytes.
        val image = ByteArray(48_000) { (it % 251).toByte() }
        runBlocking { ble.sendNametag("P5 240 400 16 ", image).getOrThrow() }
        // The tag keeps the header padded with NUL characters, so they are trimmed before
        // comparing.
        assertEquals("P5 240 400 16 ", tag.nametagHeader!!.trimEnd('\u0000'))
        assertArrayEquals(image, tag.nametagImage)
    }

    /** Rule: a token for another device is rejected and fails the job at once; so is a chain from another CA. */
    @Test
    fun rejectedTokenAndUntrustedChainFail() {
        val tag = connected()
        // A token bound to a different device id, for the real nonce.
        val rejected = authorize(tag, deviceId = "not-this-tag")
        assertTrue(rejected.exceptionOrNull()!!.message!!.contains("rejected"))
        // The tag accepts the certificate and then rejects the token.
        assertEquals(listOf(AWAITING_CERT, CERT_RECEIVED, AWAITING_TOKEN, REJECTED), tag.authStatusHistory.takeLast(4))
        assertFalse(tag.authorized)

        disconnect()
        // A chain from a new CA; the tag reused by connected() below still trusts the first one.
        BagIdSdkSession.clientCertificateChainDer = TestPki().chain
        connected()
        // Without a trusted chain, the certificate step itself fails and no token is needed to see
        // the rejection.
        assertTrue(runBlocking { ble.prepareEbtAuthorization() }.exceptionOrNull()!!.message!!.contains("rejected"))
        // This time rejection follows straight after AWAITING_CERT, so the certificate was never
        // accepted.
        assertEquals(listOf(AWAITING_CERT, REJECTED), tag.authStatusHistory.takeLast(2))
    }
}
