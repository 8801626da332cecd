package com.rennonia.sdk

import android.os.Looper
import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.EbtBleDeviceState
import com.rennonia.sdk.ble.bagidEbt.formatTicketForTransfer
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.host.BagIdHostListener
import com.rennonia.sdk.host.BagIdTokenProvider
import com.rennonia.sdk.mappers.toEbtDisplayTicket
import com.rennonia.sdk.models.AirlineBaggageInput
import com.rennonia.sdk.models.AirlinePassenger
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.BagIdState
import com.rennonia.sdk.models.ClearResult
import com.rennonia.sdk.models.ClearTagRequest
import com.rennonia.sdk.models.CreateAirlineBaggageRequest
import com.rennonia.sdk.models.CreateBaggageTagRequest
import com.rennonia.sdk.models.CustodyHints
import com.rennonia.sdk.models.CustodyProofCollector
import com.rennonia.sdk.models.CustodyProofInput
import com.rennonia.sdk.models.EbtType
import com.rennonia.sdk.models.FlightInfo
import com.rennonia.sdk.models.InitResult
import com.rennonia.sdk.models.Journey
import com.rennonia.sdk.models.LoadJourneyRequest
import com.rennonia.sdk.models.ReadHubbleIdRequest
import com.rennonia.sdk.models.SendNametagTagRequest
import com.rennonia.sdk.models.SetupHubbleNetworkRequest
import com.rennonia.sdk.models.TransferResult
import com.rennonia.sdk.models.TransferTagRequest
import com.rennonia.sdk.models.UnavailableReason
import com.rennonia.sdk.models.ticket.Baggage
import com.rennonia.sdk.models.ticket.EbtTicket
import com.rennonia.sdk.models.ticket.Passenger
import com.rennonia.sdk.network.BagIdSdkSession
import com.rennonia.sdk.ui.atomic.AtomicTagType
import com.rennonia.sdk.ui.atomic.AtomicUi
import com.rennonia.standin.ble.StandInBagIdV20Tag
import com.rennonia.standin.ble.StandInBagIdV21Tag
import com.rennonia.standin.ble.StandInBleRadio
import com.rennonia.stubs.backend.BackendStandIn
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The public jobs of [BagIdSdk], each run as a host app runs them: configure with a Context,
 * initialize against the backend stand-in on loopback, then BLE work against stand-in tags.
 */
@RunWith(RobolectricTestRunner::class)
class BagIdSdkJobsTest {

    companion object {
        const val APP_KEY = "sdk-test-app"
        /**
         * Every v21 tag gets this as its RFID TID, and readBatteryFirmwareAndRfidTid expects it
         * back as an uppercase hex string.
         */
        val TID = byteArrayOf(0xE2.toByte(), 0x80.toByte(), 0x11, 0x70, 0x20, 0x00, 0x02, 0x0A, 0x3B, 0x4C, 0x5D, 0x6E)
        lateinit var backend: BackendStandIn

        /** An IATA BCBP for [surname]/JANE MS, PNR [pnr], KL641 AMS→JFK. */
        fun bcbp(pnr: String, surname: String = "DOE") = "M1" + "$surname/JANE MS".padEnd(20) + "E" + pnr.padEnd(7) +
            "AMSJFKKL 0641 123Y012A0001 100"

        @BeforeClass @JvmStatic fun startBackend() {
            backend = BackendStandIn(APP_KEY, port = 0).start()
        }

        @AfterClass @JvmStatic fun stopBackend() = backend.close()
    }

    /** What a host listener received, in order. */
    private class RecordingListener : BagIdHostListener {
        /**
         * Copy-on-write lists let the test thread read while callbacks append from other threads.
         */
        val states = CopyOnWriteArrayList<BagIdState>()
        val ble = CopyOnWriteArrayList<EbtBleDeviceState>()
        val events = CopyOnWriteArrayList<Pair<String, String?>>()
        override fun onBagIdStateChanged(state: BagIdState) { states += state }
        override fun onEbtBleDeviceStateChanged(ble: EbtBleDeviceState) { this.ble += ble }
        override fun onAnalyticsEvent(event: String, detail: String?) { events += event to detail }
    }

    /**
     * JUnit makes a new instance per test, so each test starts with an empty recording, which
     * setUp registers.
     */
    private val listener = RecordingListener()

    /**
     * Runs an SDK call off the main thread, as an app's coroutine would, while the main looper runs
     * what the SDK hands to Dispatchers.Main.
     */
    private fun <T> sdk(block: suspend CoroutineScope.() -> T): T {
        // The block runs on Dispatchers.IO while this thread idles the main looper every 2 ms;
        // Robolectric runs main-looper tasks only when idled, so an SDK call that waits on
        // Dispatchers.Main would otherwise never finish.
        val call = CoroutineScope(Dispatchers.IO).async(block = block)
        // There is no timeout here, so a call that never completes keeps the test running; callers
        // that might wait wrap their block in withTimeout.
        while (!call.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return runBlocking { call.await() }
    }

    /**
     * The token stands for the traveller: tests sign in as "owner-a", "traveller-b" and others to
     * act as different people against the same backend.
     */
    private fun config(token: String = "host-a", baseUrl: String = backend.baseUrl, appKey: String = APP_KEY) =
        BagIdConfig(apiBaseUrl = baseUrl, sourceAppKey = appKey, tokenProvider = { token })

    /**
     * configure runs on every sign-in, so a test can switch token, URL or app key between
     * sign-ins.
     */
    private fun signIn(config: BagIdConfig = config()): InitResult {
        BagIdSdk.configure(RuntimeEnvironment.getApplication(), config)
        return sdk { BagIdSdk.initialize() }
    }

    /**
     * Polls every 10 ms for up to 5 s, idling the main looper between checks so that posted work
     * lands.
     */
    private fun eventually(what: String, check: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (!check()) {
            // Once the 5 s pass, this throws IllegalStateException with the message and fails the
            // test.
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Before
    fun setUp() {
        // Cleared first so that a session left behind by an earlier failing test cannot leak in.
        BagIdSdk.clearSession()
        BagIdSdk.addHostListener(listener)
    }

    /**
     * Runs even after a failed assertion, leaving no listener, connection, registered tag or
     * session for the next test.
     */
    @After
    fun tearDown() {
        BagIdSdk.removeHostListener(listener)
        sdk { BagIdSdk.disconnectEbt() }
        StandInBleRadio.reset()
        BagIdSdk.clearSession()
    }

    private fun v20(id: String, ficr: String) = StandInBleRadio.register(
        StandInBagIdV20Tag(identifier = id, ficrId = ficr, battery = 71, firmware = "2.0.7", serial = "SN-$ficr"),
    ) as StandInBagIdV20Tag

    private fun v21(id: String, ficr: String, firmware: String = "3.1.15") = StandInBleRadio.register(
        StandInBagIdV21Tag(id, ficr, backend.tokenSigningCertificate, firmware = firmware, rfidTid = TID, hubbleDeviceId = ByteArray(16)),
    ) as StandInBagIdV21Tag

    /** connectEbt without a scan first, so the SDK's scan fallback finds the tag. */
    private fun connect(id: String) {
        // Both the call's result and the published BLE state must show the connection before the
        // helper returns.
        assertTrue(sdk { BagIdSdk.connectEbt(id) }.isSuccess)
        assertEquals(id, BagIdSdk.ebtBleDeviceState.value.connectedDevice?.deviceId)
    }

    /** The backend's record of the device, once the status sync launched after a BLE job lands. */
    private fun syncedStatus(key: String, status: String) =
        eventually("display status $status of $key at the backend") { backend.device(key)?.get("displayStatus")?.jsonPrimitive?.content == status }

    /**
     * A BCBP load gives a journey with no bags, so callers get the journey returned by
     * createBaggageTag, which holds the new bag.
     */
    private fun journeyWithBag(pnr: String, surname: String = "DOE"): Journey {
        val journey = sdk { BagIdSdk.loadJourney(LoadJourneyRequest.Bcbp(bcbp(pnr, surname))) }.getOrThrow()
        return sdk { BagIdSdk.createBaggageTag(CreateBaggageTagRequest(journey.journeyId, journey.passengers)) }.getOrThrow()
    }

    /**
     * Always uses the journey's first bag; with no collector given, the transfer falls back to the
     * one in the sign-in config, as transferTagWithCustodyProof shows.
     */
    private fun transfer(id: String, uniqueId: String, journey: Journey, collector: CustodyProofCollector? = null) = sdk {
        BagIdSdk.transferTag(TransferTagRequest(id, uniqueId, journey.baggage.first().baggageId, journey.journeyId, journey = journey), collector)
    }

    /** Answers custody proof prompts in turn (null: the traveller cancels), recording what it was shown. */
    private class Answers(vararg val answers: CustodyProofInput?) : CustodyProofCollector {
        /**
         * Each prompt is stored before answering, with the hints, the attempt index and the
         * previous rejection message.
         */
        val prompts = CopyOnWriteArrayList<Triple<CustodyHints, Int, String?>>()
        override suspend fun collect(hints: CustodyHints, attemptIndex: Int, maxAttempts: Int, lastSubmissionError: String?): CustodyProofInput? {
            prompts += Triple(hints, attemptIndex, lastSubmissionError)
            // The prompt count picks the answer, so the first prompt gets answers[0] and prompts
            // past the end repeat the last: one answer given twice covers both attempts in
            // custodyProofLimitsAndCancel.
            return answers[minOf(prompts.size, answers.size) - 1]
        }
    }

    /** A v2.0 tag attached by traveller "owner-a" to a bag of PNR [pnr] (DOE), so others need custody proof. */
    private fun lockedTag(id: String, ficr: String, pnr: String): StandInBagIdV20Tag {
        // Signs in as owner-a, registers and connects the tag and attaches it to a new bag of pnr;
        // clearing the session afterwards leaves the caller to sign in as someone else while the
        // tag stays registered.
        assertEquals(InitResult.Authenticated, signIn(config("owner-a")))
        val tag = v20(id, ficr)
        connect(id)
        assertTrue(transfer(id, ficr, journeyWithBag(pnr)).getOrThrow().attachmentSuccess)
        BagIdSdk.clearSession()
        return tag
    }

    @Test
    fun initializeThenClearSession() {
        assertEquals(InitResult.Authenticated, signIn())
        assertTrue(BagIdSdk.state.value.authenticated)
        assertNull(BagIdSdk.state.value.lastError)
        assertNotNull(BagIdSdkSession.clientCertificateChainDer)
        // The listener may lag behind the state flow, so this polls instead of asserting at once.
        eventually("the authenticated state at the host listener") { listener.states.any { it.authenticated } }
        assertTrue(listener.events.any { it.first == "configure" })

        BagIdSdk.clearSession()
        // After clearSession the state is signed out, the access token is gone and backend calls
        // fail.
        assertFalse(BagIdSdk.state.value.authenticated)
        assertNull(BagIdSdkSession.accessToken)
        assertTrue(sdk { BagIdSdk.loadJourney(LoadJourneyRequest.Bcbp(bcbp("CLR001"))) }.isFailure)
    }

    /** Rule: a refused or unreachable backend and a missing token each give UNAVAILABLE with their reason; a host token provider wins. */
    @Test
    fun initializeUnavailableWithItsReason() {
        assertEquals(InitResult.Unavailable(UnavailableReason.FEDERATION_REJECTED), signIn(config(appKey = "another-app")))
        assertFalse(BagIdSdk.state.value.authenticated)
        assertNotNull(BagIdSdk.state.value.lastError)

        val gone = BackendStandIn(APP_KEY, port = 0).start()
        val goneUrl = gone.baseUrl.also { gone.close() }
        assertEquals(InitResult.Unavailable(UnavailableReason.NETWORK_ERROR), signIn(config(baseUrl = goneUrl)))

        // A token of one space counts as blank, and lastError carries the message shown.
        assertEquals(InitResult.Unavailable(UnavailableReason.TOKEN_PROVIDER_FAILED), signIn(config(token = " ")))
        assertEquals("Federated token is blank.", BagIdSdk.state.value.lastError)

        // A host token provider replaces the config's blank token, so sign-in succeeds; finally
        // removes it so later tests use config tokens again.
        BagIdSdk.setHostTokenProvider(object : BagIdTokenProvider { override suspend fun token() = "host-token" })
        try {
            assertEquals(InitResult.Authenticated, signIn(config(token = " ")))
        } finally {
            BagIdSdk.setHostTokenProvider(null)
        }
    }

    /** Rule: a session the backend no longer accepts is recovered once; a second refusal is returned. */
    @Test
    fun expiredSessionRecoveredOnce() {
        signIn()
        fun restartBackend() {
            val port = URI(backend.baseUrl).port
            val ttl = backend.accessTokenTtlSeconds
            backend.close()
            backend = BackendStandIn(APP_KEY, port).start().also { it.accessTokenTtlSeconds = ttl }
        }
        // A new backend knows neither the access nor the refresh token: one federated sign-in, one retry.
        restartBackend()
        assertEquals("REC001", sdk { BagIdSdk.loadJourney(LoadJourneyRequest.Bcbp(bcbp("REC001"))) }.getOrThrow().recordLocator)

        backend.accessTokenTtlSeconds = 0
        try {
            restartBackend()
            val refused = sdk { BagIdSdk.loadJourney(LoadJourneyRequest.Bcbp(bcbp("REC002"))) }
            assertTrue(refused.exceptionOrNull()!!.message!!.contains("HTTP 401"))
        } finally {
            backend.accessTokenTtlSeconds = 900
        }
    }

    @Test
    fun loadJourneyAndCreateBaggageTag() {
        signIn()
        val journey = sdk { BagIdSdk.loadJourney(LoadJourneyRequest.Bcbp(bcbp("LJ0001"))) }.getOrThrow()
        // The PNR, surname and origin from the BCBP come back in the journey, and no bag exists
        // until createBaggageTag.
        assertEquals("LJ0001", journey.recordLocator)
        assertEquals("DOE", journey.passengers.single().surname)
        assertEquals("AMS", journey.flights.single().departureAirport)
        assertTrue(journey.baggage.isEmpty())

        val tagged = sdk { BagIdSdk.createBaggageTag(CreateBaggageTagRequest(journey.journeyId, journey.passengers)) }.getOrThrow()
        val bag = tagged.baggage.single()
        assertEquals("KL", bag.airline)
        assertEquals("JFK", bag.destinationAirport)
        assertEquals(1, tagged.baggageSlots.first { it.baggage != null }.apiSlotIndex)
    }

    @Test
    fun loadJourneyFromAirlinePayload() {
        signIn()
        val flights = listOf(
            FlightInfo("EK0421", "SYD", "DXB", "2026-12-20T21:30:00Z"),
            FlightInfo("EK0147", "DXB", "AMS", "2026-12-21T08:05:00Z"),
        )
        val passenger = AirlinePassenger(
            com.rennonia.sdk.models.Passenger(givenName = "JANE", surname = "ROE"), "AP0001", "ROE", flights,
            listOf(AirlineBaggageInput("0176123456", "EK", "AMS")),
        )
        // An airline payload yields the journey straight from the host's data: PNR, surname, both
        // flights and the bag's licence plate all come back unchanged.
        val journey = sdk { BagIdSdk.loadJourney(LoadJourneyRequest.AirlinePayload(listOf(passenger))) }.getOrThrow()
        assertEquals("AP0001", journey.recordLocator)
        assertEquals("ROE", journey.passengers.single().surname)
        assertEquals(flights, journey.flights)
        assertEquals("0176123456", journey.baggage.single().licensePlate)
    }

    @Test
    fun createAirlineBaggage() {
        signIn()
        val journey = sdk { BagIdSdk.loadJourney(LoadJourneyRequest.Bcbp(bcbp("AB0001"))) }.getOrThrow()
        val tagged = sdk { BagIdSdk.createAirlineBaggage(CreateAirlineBaggageRequest(journey.journeyId, "0176123456", "EK", "SYD")) }.getOrThrow()
        assertEquals("0176123456", tagged.baggage.single().licensePlate)
        // Journey id 424242 is one that no test creates; the backend's refusal arrives as a
        // failure whose message names the unknown journey.
        val unknown = sdk { BagIdSdk.createAirlineBaggage(CreateAirlineBaggageRequest(424_242, "0176123457", "EK", "SYD")) }
        assertTrue(unknown.exceptionOrNull()!!.message!!.contains("Unknown journey"))
    }

    /** Rule: journey errors come back as failures and reach the state's lastError; an empty passenger list never reaches the backend. */
    @Test
    fun journeyErrors() {
        signIn()
        // An unreadable BCBP fails with HTTP 400, and the same message is stored as lastError.
        val unreadable = sdk { BagIdSdk.loadJourney(LoadJourneyRequest.Bcbp("not a boarding pass")) }.exceptionOrNull()!!
        assertTrue(unreadable.message!!.contains("HTTP 400"))
        assertEquals(unreadable.message, BagIdSdk.state.value.lastError)
        val empty = sdk { BagIdSdk.createBaggageTag(CreateBaggageTagRequest(1, emptyList())) }.exceptionOrNull()!!
        assertTrue(empty.message!!.contains("must not be empty"))
        val unknown = sdk { BagIdSdk.createBaggageTag(CreateBaggageTagRequest(424_242, listOf(com.rennonia.sdk.models.Passenger(surname = "DOE")))) }
        assertTrue(BagIdSdk.state.value.lastError!!.contains("HTTP 404"))
        assertTrue(unknown.isFailure)
    }

    @Test
    fun syncDeviceStatusFromHost() {
        signIn()
        // Surrounding spaces in the device key are trimmed, so the backend stores the MAC under
        // "A000000000000001".
        assertTrue(sdk { BagIdSdk.syncDeviceStatus(" A000000000000001 ", "AA:A0:00:00:00:01") }.isSuccess)
        assertEquals("AA:A0:00:00:00:01", backend.device("A000000000000001")?.get("mac")?.jsonPrimitive?.content)
        // A blank key comes back as the Result's IllegalArgumentException instead of being thrown.
        assertTrue(sdk { BagIdSdk.syncDeviceStatus(" ", "") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun scanConnectAndDisconnect() {
        signIn()
        v20("AA:10:00:00:00:01", "1000000000000001")
        // The tag is registered before the scan starts, and the first DeviceFound event is taken
        // within 10 s.
        val scanned = sdk { withTimeout(10_000) { BagIdSdk.scanForEbtTags().filterIsInstance<BagIdScanEvent.DeviceFound>().first() } }
        assertEquals("AA:10:00:00:00:01", scanned.device.deviceId)

        val tag = v20("AA:10:00:00:00:02", "1000000000000002")
        connect("AA:10:00:00:00:02")
        eventually("the connected device in the facade state") { BagIdSdk.state.value.connectedDevice?.deviceId == "AA:10:00:00:00:02" }
        assertEquals(EbtTagIdentity.BagId(BagIdDeviceType.BAGID_2FM), BagIdSdk.state.value.identifiedEbtTagIdentity)
        assertEquals(71, BagIdSdk.state.value.connectedDevice!!.batteryLevel)
        // The connect also starts a status sync; the backend stores the battery level, read back
        // here as the string "71".
        eventually("the status sync after connect") { backend.device("1000000000000002")?.get("batteryPercentage")?.jsonPrimitive?.content == "71" }
        assertTrue(listener.ble.any { it.connectedDevice?.deviceId == "AA:10:00:00:00:02" })
        assertTrue(listener.events.any { it.first == "ebt_connect_succeeded" })

        // The facade state empties after the call returns, so it is polled, and the tag side is
        // disconnected too.
        assertTrue(sdk { BagIdSdk.disconnectEbt() }.isSuccess)
        eventually("the disconnect in the facade state") { BagIdSdk.state.value.connectedDevice == null }
        assertFalse(tag.isConnected)
    }

    @Test
    fun ticketAndDisplay() {
        signIn()
        val tag = v20("AA:20:00:00:00:01", "2000000000000001")
        connect("AA:20:00:00:00:01")
        val ticket = EbtTicket(recordLocator = "TKT001", destinationAirport = "OSL", passenger = Passenger(surname = "Doe"), baggage = Baggage(baggageId = 7))
        assertTrue(sdk { BagIdSdk.writeEbtTicket(ticket) }.isSuccess)
        assertEquals(formatTicketForTransfer(ticket), tag.ticket)
        // Each display change syncs a status: a written ticket is TAG, a hidden one NAMETAG, a
        // restored one TAG again and a cleared display NONE.
        syncedStatus("2000000000000001", "TAG")

        assertTrue(sdk { BagIdSdk.hideEbtTicketDisplay() }.isSuccess)
        assertTrue(tag.ticketHidden)
        syncedStatus("2000000000000001", "NAMETAG")
        assertTrue(sdk { BagIdSdk.restoreEbtTicketDisplay() }.isSuccess)
        assertFalse(tag.ticketHidden)
        syncedStatus("2000000000000001", "TAG")
        assertTrue(sdk { BagIdSdk.clearEbtDisplay() }.isSuccess)
        assertEquals(1, tag.displayClears)
        syncedStatus("2000000000000001", "NONE")
    }

    @Test
    fun readBatteryFirmwareAndRfidTid() {
        signIn()
        val tag = v21("BB:30:00:00:00:01", "30000000000000B1")
        connect("BB:30:00:00:00:01")
        // Set after connecting, so reading 42 shows the battery is read from the tag on demand.
        tag.battery = 42
        assertEquals(42, sdk { BagIdSdk.readEbtBattery() }.getOrThrow())
        assertEquals("3.1.15", sdk { BagIdSdk.readEbtFirmware() }.getOrThrow())
        assertEquals("E28011702000020A3B4C5D6E", sdk { BagIdSdk.readEbtRfidTid() }.getOrThrow())
    }

    @Test
    fun transferTagWithCustodyProof() {
        val tag = lockedTag("AA:40:00:00:00:01", "4000000000000001", "TRA001")
        syncedStatus("4000000000000001", "TAG")

        // Another traveller: a wrong answer first, then the owner's PNR and surname.
        val answers = Answers(CustodyProofInput("WRONG1", "DOE"), CustodyProofInput("TRA001", "doe"))
        signIn(config("traveller-b").copy(custodyProofCollector = answers))
        val journey = journeyWithBag("TRB001", "ROE")
        val result = transfer("AA:40:00:00:00:01", "4000000000000001", journey).getOrThrow()
        // The lower-case "doe" was accepted on the second attempt, so the surname match ignores
        // case; the expected value takes its device from the result, so only the flags are checked
        // exactly.
        assertEquals(
            TransferResult(bleWriteSuccess = true, attachmentSuccess = true, pendingRetry = false, device = result.device),
            result,
        )
        assertEquals("AA:40:00:00:00:01", result.device.deviceId)
        // The stand-in joins writes less than 500 ms apart into one ticket; the owner's came just before.
        assertTrue(tag.ticket!!.endsWith(formatTicketForTransfer(journey.toEbtDisplayTicket(journey.baggage.first()))))
        assertEquals(listOf(1, 2), answers.prompts.map { it.second })
        // TRA001 is masked to its first and last characters, with four stars between them.
        assertEquals("T****1", answers.prompts.first().first.maskedRecordLocator)
        assertNull(answers.prompts[0].third)
        // The first prompt has no previous error; the second carries the rejection of the wrong
        // answer.
        assertNotNull(answers.prompts[1].third)
    }

    /** Rule: the attempts limit, a cancel and a missing collector each stop a transfer to a locked tag before BLE. */
    @Test
    fun custodyProofLimitsAndCancel() {
        val tag = lockedTag("AA:50:00:00:00:01", "5000000000000001", "TRA002")
        val written = tag.ticket
        val wrong = Answers(CustodyProofInput("WRONG1", "DOE"))
        // A limit of 2 with one wrong answer repeated gives two prompts, then
        // CustodyProofAttemptsExhaustedException.
        signIn(config("traveller-c").copy(maxCustodyProofAttempts = 2))
        val journey = journeyWithBag("TRC001", "ROE")
        val exhausted = transfer("AA:50:00:00:00:01", "5000000000000001", journey, wrong).exceptionOrNull()
        assertTrue(exhausted is com.rennonia.sdk.models.CustodyProofAttemptsExhaustedException)
        assertEquals(2, wrong.prompts.size)
        assertTrue(transfer("AA:50:00:00:00:01", "5000000000000001", journey, Answers(null)).exceptionOrNull()
            is com.rennonia.sdk.models.CustodyProofCancelledException)
        assertTrue(transfer("AA:50:00:00:00:01", "5000000000000001", journey).exceptionOrNull()!!.message!!.contains("requires custody proof"))
        assertEquals(written, tag.ticket)
    }

    /** Rule: when the backend attachment fails after the BLE write, the transfer succeeds with a pending retry. */
    @Test
    fun transferWithFailedAttachmentIsPendingRetry() {
        // Baggage id 999999 is unknown to the backend, so the BLE write of the given display
        // ticket succeeds while the attachment gets a 404.
        signIn()
        val tag = v20("AA:60:00:00:00:01", "6000000000000001")
        connect("AA:60:00:00:00:01")
        val ticket = EbtTicket(recordLocator = "PEN001", passenger = Passenger(surname = "Doe"), baggage = Baggage(baggageId = 1))
        val result = sdk {
            BagIdSdk.transferTag(TransferTagRequest("AA:60:00:00:00:01", "6000000000000001", baggageId = 999_999, journeyId = 1, displayTicket = ticket))
        }.getOrThrow()
        assertTrue(result.bleWriteSuccess)
        assertFalse(result.attachmentSuccess)
        assertTrue(result.pendingRetry)
        assertEquals(formatTicketForTransfer(ticket), tag.ticket)
        assertTrue(BagIdSdk.state.value.lastError!!.contains("HTTP 404"))
    }

    @Test
    fun clearTagBlanksAndUnlocks() {
        val tag = lockedTag("AA:70:00:00:00:01", "7000000000000001", "CLR701")
        signIn(config("owner-a"))
        // Run as the owner again, the clear blanks the display once, syncs NONE and unlocks the
        // tag.
        assertEquals(ClearResult(success = true, unlocked = true), sdk { BagIdSdk.clearTag(ClearTagRequest("AA:70:00:00:00:01", "7000000000000001")) }.getOrThrow())
        assertEquals(1, tag.displayClears)
        syncedStatus("7000000000000001", "NONE")
        // Unlocked: another traveller needs no custody proof any more.
        BagIdSdk.clearSession()
        signIn(config("traveller-d"))
        // traveller-d passes no collector and has none in the config, yet the attachment succeeds.
        assertTrue(transfer("AA:70:00:00:00:01", "7000000000000001", journeyWithBag("CLR702", "ROE")).getOrThrow().attachmentSuccess)
    }

    @Test
    fun sendNametag() {
        signIn()
        val tag = v20("AA:80:00:00:00:01", "8000000000000001")
        connect("AA:80:00:00:00:01")
        // 48,000 bytes in a repeating pattern, so a byte lost or reordered on the way would make
        // the arrays differ.
        val image = ByteArray(48_000) { (it % 253).toByte() }
        assertTrue(sdk { BagIdSdk.sendNametagTag(SendNametagTagRequest("AA:80:00:00:00:01", "8000000000000001", imageBytes = image)) }.getOrThrow().success)
        assertArrayEquals(image, tag.nametagImage)

        val second = ByteArray(48_000) { (it % 7).toByte() }
        // The BagId extras path sends a second image directly, and it replaces the first on the
        // tag.
        assertTrue(sdk { BagIdSdk.ebtBleExtras(EbtType.BagId).sendNametag("P5 240 400 16 ", second) }.isSuccess)
        assertArrayEquals(second, tag.nametagImage)
        // An image one byte short of the 48,000 accepted above is refused.
        assertTrue(sdk { BagIdSdk.sendNametagTag(SendNametagTagRequest("AA:80:00:00:00:01", "8000000000000001", imageBytes = ByteArray(47_999))) }.isFailure)
    }

    @Test
    fun setupHubbleNetworkAndReadHubbleId() {
        signIn()
        val tag = v21("BB:90:00:00:00:01", "90000000000000B1")
        connect("BB:90:00:00:00:01")
        // The tag's GUID is the unique id passed for this v2.1 tag in every call below.
        val guid = tag.guid.toString()
        // A v2.1 tag takes no bag before its Hubble setup.
        val journey = journeyWithBag("HUB001")
        assertTrue(transfer("BB:90:00:00:00:01", guid, journey).exceptionOrNull() is com.rennonia.sdk.models.HubbleSetupRequiredException)
        val setup = sdk { BagIdSdk.setupHubbleNetwork(SetupHubbleNetworkRequest("BB:90:00:00:00:01", guid)) }.getOrThrow()
        assertTrue(setup.setupComplete)
        assertFalse(setup.alreadyProvisioned)
        assertTrue(tag.hubbleProvisioned)
        // The hubbleDeviceId from setup is the tag's id as lower-case two-digit hex per byte, and
        // readHubbleId returns the same string.
        assertEquals(tag.hubbleDeviceId.joinToString("") { "%02x".format(it) }, setup.hubbleDeviceId)
        assertEquals(setup.hubbleDeviceId, sdk { BagIdSdk.readHubbleId(ReadHubbleIdRequest("BB:90:00:00:00:01", guid)) }.getOrThrow())

        // A second setup changes nothing: it is not complete, it is already provisioned, and the
        // id is the same.
        val again = sdk { BagIdSdk.setupHubbleNetwork(SetupHubbleNetworkRequest("BB:90:00:00:00:01", guid)) }.getOrThrow()
        assertFalse(again.setupComplete)
        assertTrue(again.alreadyProvisioned)
        assertEquals(setup.hubbleDeviceId, again.hubbleDeviceId)
        assertTrue(transfer("BB:90:00:00:00:01", guid, journey).getOrThrow().attachmentSuccess)
        assertTrue(tag.authorized)
    }

    /** Rule: Hubble setup needs a v2.1 tag with firmware 3.1.15 or newer. */
    @Test
    fun hubbleSetupNeedsNewFirmware() {
        signIn()
        // 3.1.14 is one patch below the required 3.1.15; the refusal names that version and the
        // tag stays unprovisioned.
        val tag = v21("BB:91:00:00:00:01", "91000000000000B1", firmware = "3.1.14")
        connect("BB:91:00:00:00:01")
        val refused = sdk { BagIdSdk.setupHubbleNetwork(SetupHubbleNetworkRequest("BB:91:00:00:00:01", tag.guid.toString())) }
        assertTrue(refused.exceptionOrNull()!!.message!!.contains("firmware 3.1.15"))
        assertFalse(tag.hubbleProvisioned)
    }

    @Test
    fun debugLoggingAndAtomicUiState() {
        try {
            // Enabling twice installs one logger, not two; the SDK's lines reach Logcat with their tag.
            enableBagIdSdkDebugLogging("MyApp")
            enableBagIdSdkDebugLogging("MyApp")
            assertEquals(InitResult.Authenticated, signIn())
            val logs = ShadowLog.getLogs()
            // Each enable call logs its own line, but the SDK's own lines appear once each, which
            // shows there is a single logger.
            assertEquals(2, logs.count { it.tag == "MyApp" && it.msg == "BagId SDK debug logging enabled" })
            assertEquals(1, logs.count { it.tag == "BagIdSdk" && it.msg.contains("configure(apiBaseUrl=") })
            assertEquals(1, logs.count { it.tag == "BagIdSdk" && it.msg.contains("federated login success") })
        } finally {
            // Removes every Napier logger installed, so later tests do not log through the one
            // added here.
            io.github.aakira.napier.Napier.takeLogarithm()
        }

        // Confirming with rememberChoice stores the type in the SDK's snapshot, and
        // clearAtomicUiState resets both the flag and the type.
        AtomicUi.confirmSelectTagType(AtomicTagType.BAGID, rememberChoice = true)
        assertEquals(AtomicTagType.BAGID, BagIdSdk.atomicUiSnapshot.rememberedTagType)
        BagIdSdk.clearAtomicUiState()
        assertFalse(BagIdSdk.atomicUiSnapshot.rememberTagChoice)
        assertNull(BagIdSdk.atomicUiSnapshot.rememberedTagType)
    }
}
