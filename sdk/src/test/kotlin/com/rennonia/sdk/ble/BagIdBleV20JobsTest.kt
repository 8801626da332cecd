package com.rennonia.sdk.ble

import com.rennonia.sdk.BagIdBleHost
import com.rennonia.sdk.ble.bagidEbt.BagIdEbtV20AdvertisementContributor
import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.FirmwareVersion
import com.rennonia.sdk.ble.discovery.AllSupportedEbtBleAdvertisementScanner
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.models.ticket.Baggage
import com.rennonia.sdk.models.ticket.EbtTicket
import com.rennonia.sdk.models.ticket.Passenger
import com.juul.kable.Bluetooth
import com.juul.kable.Reason
import com.rennonia.standin.ble.StandInBagIdModel
import com.rennonia.standin.ble.StandInBagIdV20Tag
import com.rennonia.standin.ble.StandInBleRadio
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.uuid.Uuid

/** The v2.0 jobs, run through the SDK's process-wide BLE tag against stand-in tags. */
@RunWith(RobolectricTestRunner::class)
class BagIdBleV20JobsTest {
    /**
     * One instance is shared by every test in the process, which is why `tearDown` must leave it
     * disconnected.
     */
    private val ble = BagIdBleHost.getProcessWideBleTag()

    private fun v20(id: String, model: StandInBagIdModel = StandInBagIdModel.FM2, ficr: String = "0123456789ABCDEF") =
        StandInBleRadio.register(
            StandInBagIdV20Tag(identifier = id, ficrId = ficr, model = model, battery = 63, firmware = "2.0.7", serial = "SN-$id"),
        ) as StandInBagIdV20Tag

    /**
     * Scans either for all tags or for one id. It keeps only `DeviceFound` events, stops after
     * `count` of them, and fails if they do not arrive within 10 s.
     */
    private fun found(id: String? = null, count: Int = 1) = runBlocking {
        withTimeout(10_000) {
            (if (id == null) ble.scan() else ble.scan(id)).filterIsInstance<BagIdScanEvent.DeviceFound>().take(count).toList()
        }.map { it.device }
    }

    /**
     * The scan is needed before connecting, because connecting to an id that is not in the scan
     * cache fails, as the failures test shows.
     */
    private fun connected(id: String = "AA:00:00:00:00:01"): StandInBagIdV20Tag {
        val tag = v20(id)
        found(id)
        runBlocking {
            assertTrue(ble.connect(id).isSuccess)
            // The common state merges the stacks' states asynchronously.
            withTimeout(5_000) { ble.state.first { it.connectedDevice != null } }
        }
        return tag
    }

    @Before
    fun setUp() {
        // The BLE host needs the application context before each test touches the shared tag.
        BagIdBleHost.initialize(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // Disconnects and waits up to 5 s for the state to show no device, then clears the radio's
        // registered tags.
        runBlocking {
            ble.disconnect()
            withTimeout(5_000) { ble.state.first { it.connectedDevice == null } }
        }
        StandInBleRadio.reset()
    }

    @Test
    fun scanFindsAndClassifiesTags() {
        v20("AA:00:00:00:00:01", StandInBagIdModel.GO, "0000000000000001")
        v20("AA:00:00:00:00:02", StandInBagIdModel.FM2, "0000000000000002")
        v20("AA:00:00:00:00:03", StandInBagIdModel.ST2, "0000000000000003")
        // Results are keyed by device id, so the assertions do not depend on the order the tags
        // are found in.
        val devices = found(count = 3).associateBy { it.deviceId }
        assertEquals(EbtTagIdentity.BagId(BagIdDeviceType.BAGID_GO), devices.getValue("AA:00:00:00:00:01").identity)
        assertEquals(EbtTagIdentity.BagId(BagIdDeviceType.BAGID_2FM), devices.getValue("AA:00:00:00:00:02").identity)
        assertEquals(EbtTagIdentity.BagId(BagIdDeviceType.BAGID_2ST), devices.getValue("AA:00:00:00:00:03").identity)
        assertEquals("0000000000000003", devices.getValue("AA:00:00:00:00:03").advertisedUniqueId)
        assertEquals("BagID 2ST", devices.getValue("AA:00:00:00:00:03").advertisedLocalName)
    }

    @Test
    fun scanForOneIdReportsOnlyThatTag() {
        v20("AA:00:00:00:00:01")
        v20("AA:00:00:00:00:02")
        // The lowercase id still finds the uppercase tag, and the other registered tag is not
        // reported.
        assertEquals(listOf("AA:00:00:00:00:02"), found("aa:00:00:00:00:02").map { it.deviceId })
    }

    @Test
    fun connectFillsDeviceAndDisconnectClearsIt() {
        val tag = connected()
        val device = ble.state.value.connectedDevice!!
        // Connecting fills firmware, battery, serial, the tag's GUID and its advertised id into
        // the state's device.
        assertEquals(FirmwareVersion(2, 0, 7), device.firmwareVersion)
        assertEquals(63, device.batteryLevel)
        assertEquals("SN-AA:00:00:00:00:01", device.serialNumber)
        assertEquals(tag.guid.toString(), device.uuid)
        assertEquals("0123456789ABCDEF", device.advertisedUniqueId)
        assertTrue(tag.isConnected)

        runBlocking {
            assertTrue(ble.disconnect().isSuccess)
            // A requested disconnect clears the device without setting `lastError`.
            assertNull(withTimeout(5_000) { ble.state.first { it.connectedDevice == null } }.lastError)
        }
        assertFalse(tag.isConnected)
    }

    @Test
    fun failuresComeBackAsResultsAndScanErrors() = runBlocking {
        // Failures come back as failed `Result`s rather than exceptions: an id that was never
        // scanned, and a display job with nothing connected.
        val unknown = ble.connect("AA:00:00:00:00:99")
        assertTrue(unknown.exceptionOrNull()!!.message!!.contains("not in scan cache"))
        val noDevice = ble.blankDisplay()
        assertTrue(noDevice.exceptionOrNull()!!.message!!.contains("No device connected"))
        // With the radio reported off, the first scan event is a `ScanError` instead of a thrown
        // exception.
        StandInBleRadio.availability.value = Bluetooth.Availability.Unavailable(Reason.Off)
        val error = withTimeout(5_000) { ble.scan().first() } as BagIdScanEvent.ScanError
        assertTrue(error.message.startsWith("Bluetooth is turned off"))
        StandInBleRadio.availability.value = Bluetooth.Availability.Available
        v20("AA:00:00:00:00:01")
        // An exception thrown by the caller's own collector propagates out of
        // `classifiedAdvertisements` with its message intact, instead of being turned into a scan
        // event.
        val scanner = AllSupportedEbtBleAdvertisementScanner(listOf(BagIdEbtV20AdvertisementContributor))
        val own = runCatching { scanner.classifiedAdvertisements().collect { error("collector failed") } }
        assertEquals("collector failed", own.exceptionOrNull()?.message)
    }

    @Test
    fun tagDroppingTheLinkClearsTheConnection() {
        val tag = connected()
        // The tag's disconnect observer subscribes to the link state in the background.
        Thread.sleep(500)
        tag.dropConnection()
        val state = runBlocking { withTimeout(5_000) { ble.state.first { it.connectedDevice == null } } }
        // A drop from the tag's side clears the device and records an unexpected-disconnect error,
        // unlike a requested disconnect.
        assertEquals("Device disconnected unexpectedly", state.lastError)
    }

    @Test
    fun writeTicketShowsTheEncodedTicketOnTheTag() {
        val tag = connected()
        val ticket = EbtTicket(
            recordLocator = "ABC123",
            destinationFlightNumber = "SK1234",
            scheduledArrival = "2026-06-15",
            destinationAirport = "OSL",
            destinationCity = "Oslo",
            departureAirport = "CPH",
            passenger = Passenger(surname = "Hansen", givenName = "Ole", title = "MR"),
            baggage = Baggage(baggageId = 1, priority = true, licenseplate = "SK 123456", bagtagHumanReadable = "SK  123456"),
        )
        runBlocking { assertTrue(ble.writeTicket(ticket).isSuccess) }
        // The tag stores fixed-width fields. For this ticket: `"Hansen/Ole Mr"` padded to 20 (the
        // title `MR` becomes `Mr`), `ABC123` padded to 12, 16 blanks, `PRIO` for a priority bag,
        // the flight padded to 8, the arrival as day and month, `OSL`, `Oslo` padded to 20, 32
        // blanks, `CPH`, a dash, `123456` padded to 10, and the human-readable tag with its double
        // space collapsed, padded to 15.
        val expected = "Hansen/Ole Mr".padEnd(20) + "ABC123".padEnd(12) + " ".repeat(16) + "PRIO" + "SK1234  " +
            "15JUN" + "OSL" + "Oslo".padEnd(20) + " ".repeat(32) + "CPH" + "-" + "123456".padEnd(10) + "SK 123456".padEnd(15)
        assertEquals(expected, tag.ticket)
    }

    @Test
    fun blankDisplayClearsTheTag() {
        val tag = connected()
        runBlocking { assertTrue(ble.blankDisplay().isSuccess) }
        assertEquals(1, tag.displayClears)
    }

    @Test
    fun hideAndRestoreTicketDisplay() {
        val tag = connected()
        runBlocking { assertTrue(ble.hideTicketDisplay().isSuccess) }
        assertTrue(tag.ticketHidden)
        runBlocking { assertTrue(ble.restoreTicketDisplay().isSuccess) }
        assertFalse(tag.ticketHidden)
    }

    @Test
    fun readBattery() {
        val tag = connected()
        tag.battery = 41
        runBlocking { assertEquals(41, ble.readBattery().getOrThrow()) }
    }

    @Test
    fun readFirmware() {
        connected()
        runBlocking { assertEquals("2.0.7", ble.readFirmware().getOrThrow()) }
    }

    @Test
    fun sendNametagImage() {
        val tag = connected()
        // A non-constant 48,000-byte pattern, so a dropped or reordered chunk makes the array
        // comparison fail.
        val image = ByteArray(48_000) { (it % 251).toByte() }
        // The header string reaches the tag unchanged, trailing space included.
        runBlocking { ble.sendNametag("P5 240 400 16 ", image).getOrThrow() }
        assertEquals("P5 240 400 16 ", tag.nametagHeader)
        assertArrayEquals(image, tag.nametagImage)
    }
}
