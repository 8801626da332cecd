package com.rennonia.sdk

import android.app.Activity
import android.content.Intent
import com.rennonia.sdk.host.BagIdAndroidHost
import com.rennonia.sdk.host.BagIdHostListener
import com.rennonia.sdk.models.BagIdSdkException
import com.rennonia.sdk.models.BagIdState
import com.rennonia.sdk.models.CreateBaggageTagRequest
import com.rennonia.sdk.ui.FlowTestBed
import com.rennonia.sdk.ui.FlowTestBed.backend
import com.rennonia.sdk.ui.FlowTestBed.offMain
import com.rennonia.sdk.ui.FlowTestBed.payload
import com.rennonia.sdk.ui.ManagedBleFlowActivity
import com.rennonia.sdk.ui.atomic.AtomicUiActivity
import com.rennonia.sdk.ui.map.MapFlowActivity
import com.rennonia.sdk.ui.transferData
import com.rennonia.sdk.ui.journeyWithBag
import com.rennonia.stubs.backend.BackendStandIn
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host-facing facades (React Native, Java host, Swift-style, headless flow calls), each called
 * as a host app calls it — the blocking ones from a worker thread, as a bridge does — against the
 * backend stand-in and stand-in tags.
 */
@RunWith(RobolectricTestRunner::class)
class FacadeJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun unreachableUrl(): String = BackendStandIn(FlowTestBed.APP_KEY, port = 0).start().let { it.close(); it.baseUrl }

    /**
     * Runs the block off the main thread, requires it to throw `BagIdRnException`, and returns
     * only its `errorCode`, so each assertion compares a single code string.
     */
    private fun rnException(block: () -> Unit): String =
        assertThrows(BagIdRnException::class.java) { offMain { block() } }.errorCode

    @After
    fun tearDown() = FlowTestBed.reset()

    @Test
    fun reactNativeBlockingCalls() {
        // A blank base URL is rejected as invalid config at configure time, before any network
        // call.
        assertEquals("BAGID_INVALID_CONFIG", rnException { BagIdRnFacade.configureWithFederatedToken(app, " ", FlowTestBed.APP_KEY, "t") })
        // Configuring with the unreachable URL succeeds. The failure only appears at
        // `initializeBlocking`, which reports it as an `UNAVAILABLE` result with code, reason and
        // last error instead of throwing.
        BagIdRnFacade.configureWithFederatedToken(app, unreachableUrl(), FlowTestBed.APP_KEY, "host-a")
        val unavailable = offMain { BagIdRnFacade.initializeBlocking() }
        assertEquals("UNAVAILABLE", unavailable.status)
        assertEquals("INIT_UNAVAILABLE", unavailable.code)
        assertEquals("NETWORK_ERROR", unavailable.reason)
        assertNotNull(unavailable.lastError)

        // Configuring again with the live backend replaces the earlier configuration, and the next
        // initialize authenticates.
        BagIdRnFacade.configureWithFederatedToken(app, backend.baseUrl, FlowTestBed.APP_KEY, "host-a")
        assertEquals("AUTHENTICATED", offMain { BagIdRnFacade.initializeBlocking() }.status)
        // A blank device id and an address with no matching tag fail with different codes, so a
        // host can tell bad input from a failed connect.
        assertEquals("BAGID_INVALID_DEVICE_ID", rnException { BagIdRnFacade.connectEbtBlocking(" ") })
        assertEquals("BAGID_CONNECT_FAILED", rnException { BagIdRnFacade.connectEbtBlocking("EE:00:00:00:00:00") })
        val tag = FlowTestBed.tag()
        tag.battery = 38
        offMain { BagIdRnFacade.connectEbtBlocking(tag.identifier) }
        assertEquals(38, offMain { BagIdRnFacade.readEbtBatteryBlocking() })
        assertEquals("3.1.15", offMain { BagIdRnFacade.readEbtFirmwareBlocking() })
        assertTrue(offMain { BagIdRnFacade.readEbtRfidTidBlocking() }!!.isNotBlank())
        // The snapshot getter is called directly rather than through `offMain`. It reports the
        // connected tag's id, model name and advertised unique id.
        val snapshot = BagIdRnFacade.getConnectedEbtSnapshotBlocking()!!
        assertEquals(tag.identifier, snapshot.deviceId)
        assertEquals("bagid_2", snapshot.bagIdModel)
        assertEquals(tag.ficrId, snapshot.advertisedUniqueId)
        offMain { BagIdRnFacade.clearEbtDisplayBlocking() }
        assertEquals(1, tag.displayClears)
        // After disconnecting, the snapshot is null and a battery read throws
        // `BAGID_READ_BATTERY_FAILED`. The RFID TID read returns null rather than throwing.
        offMain { BagIdRnFacade.disconnectEbtBlocking() }
        assertFalse(tag.isConnected)
        assertNull(BagIdRnFacade.getConnectedEbtSnapshotBlocking())
        assertEquals("BAGID_READ_BATTERY_FAILED", rnException { BagIdRnFacade.readEbtBatteryBlocking() })
        assertNull(offMain { BagIdRnFacade.readEbtRfidTidBlocking() })

        // Clearing the session leaves the shared SDK state unauthenticated.
        BagIdRnFacade.clearSessionBlocking()
        assertFalse(BagIdSdk.state.value.authenticated)
    }

    @Test
    fun reactNativeRunBleOperation() {
        val tag = FlowTestBed.tag()
        // The overload that takes config and credentials configures and runs the operation in one
        // call, and returns the result as JSON.
        val configured = offMain {
            BagIdRnFacade.runBleOperationBlocking(app, backend.baseUrl, FlowTestBed.APP_KEY, "host-a", "READ_FIRMWARE", payload(tag))
        }
        assertEquals("3.1.15", JSONObject(configured).getJSONObject("data").getString("firmware"))
        // The short overload reuses the configuration from the previous call. The operation name
        // `" hide_ticket "` still matches, which shows it is trimmed and matched without regard to
        // case.
        val again = offMain { BagIdRnFacade.runBleOperationBlocking(" hide_ticket ", payload(tag)) }
        assertEquals("SUCCESS", JSONObject(again).getString("status"))
        assertTrue(tag.ticketHidden)
        // With an unreachable backend the configuring overload returns a JSON failure carrying
        // `INIT_UNAVAILABLE`. An empty app key, by contrast, throws `BAGID_INVALID_CONFIG`.
        val unavailable = offMain {
            BagIdRnFacade.runBleOperationBlocking(app, unreachableUrl(), FlowTestBed.APP_KEY, "host-a", "READ_FIRMWARE", payload(tag))
        }
        assertEquals("INIT_UNAVAILABLE", JSONObject(unavailable).getString("code"))
        assertEquals("BAGID_INVALID_CONFIG", rnException {
            BagIdRnFacade.runBleOperationBlocking(app, backend.baseUrl, "", "host-a", "READ_FIRMWARE", payload(tag))
        })
    }

    @Test
    fun javaHostLaunchersResultReadersAndListeners() {
        // A real, started Robolectric activity acts as the host, so the launchers can call
        // start-for-result on it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The inputs here are chosen to test normalisation: `" url "` is stored trimmed, a null
        // payload becomes `"{}"`, and a blank tag type leaves the tag-type extra out entirely.
        BagIdAndroidHost.startManagedBleFlowForResult(host, apiBaseUrl = " url ", sourceAppKey = "k", federatedToken = "t", operation = "CLEAR", payloadJson = null, tagType = " ")
        BagIdAndroidHost.startMapFlowForResult(host, apiBaseUrl = "url", sourceAppKey = "k", federatedToken = "t", useMockMap = true)
        BagIdAndroidHost.startAtomicUiForResult(host, operation = "SELECT_TAG_TYPE", tagType = "bagid")
        // The three recorded launches are popped and then reversed, so index 0 is the managed-flow
        // launch and the list follows the order of the calls above.
        val started = List(3) { shadowOf(host).nextStartedActivityForResult }.reversed()
        assertEquals(listOf(9411, 9412, 9413), started.map { it.requestCode })
        assertEquals(
            listOf(ManagedBleFlowActivity::class.java.name, MapFlowActivity::class.java.name, AtomicUiActivity::class.java.name),
            started.map { it.intent.component!!.className },
        )
        val managed = started[0].intent
        assertEquals("url", managed.getStringExtra(ManagedBleFlowActivity.EXTRA_API_BASE_URL))
        assertEquals("{}", managed.getStringExtra(ManagedBleFlowActivity.EXTRA_PAYLOAD_JSON))
        assertFalse(managed.hasExtra(ManagedBleFlowActivity.EXTRA_TAG_TYPE))
        assertTrue(started[1].intent.getBooleanExtra("com.rennonia.sdk.MAP_FLOW_USE_MOCK_MAP", false))
        assertEquals("bagid", started[2].intent.getStringExtra("com.rennonia.sdk.ATOMIC_UI_TAG_TYPE"))

        // A single intent carries all three result extras. Each reader returns only the extra
        // under its own key, and a null intent yields null.
        val result = Intent()
            .putExtra(ManagedBleFlowActivity.EXTRA_RESULT_JSON, "m")
            .putExtra("com.rennonia.sdk.MAP_FLOW_RESULT_JSON", "p")
            .putExtra("com.rennonia.sdk.ATOMIC_UI_RESULT_JSON", "a")
        assertEquals(listOf("m", "p", "a"), listOf(BagIdAndroidHost.managedFlowResultJson(result), BagIdAndroidHost.mapFlowResultJson(result), BagIdAndroidHost.atomicUiResultJson(result)))
        assertNull(BagIdAndroidHost.managedFlowResultJson(null))

        // A copy-on-write list is used because the listener may be called on another thread while
        // the test thread polls the list.
        val states = CopyOnWriteArrayList<BagIdState>()
        val listener = object : BagIdHostListener {
            override fun onBagIdStateChanged(state: BagIdState) { states += state }
        }
        // Starts signed out, so the sign-in below is a change even when an earlier test left a session.
        BagIdSdk.clearSession()
        BagIdAndroidHost.addListener(listener)
        FlowTestBed.signIn()
        // Polls every 10 ms for up to 5 s until an authenticated state has been delivered to the
        // listener.
        FlowTestBed.offMain { withTimeout(5_000) { while (states.none { it.authenticated }) delay(10) } }
        BagIdAndroidHost.removeListener(listener)
        BagIdSdk.clearSession()
        // The 200 ms pause lets any delivery still in flight from `clearSession` land before the
        // count is frozen. Signing in again after `removeListener` must then add nothing.
        offMain { delay(200) }
        val seen = states.size
        FlowTestBed.signIn()
        assertEquals(seen, states.size)
        // Disconnecting when no tag is connected still reports `"OK"`.
        assertEquals("OK", offMain { BagIdAndroidHost.disconnectEbtBlocking() })
    }

    @Test
    fun swiftStyleCalls() {
        // An Android host registers its Context once; the Swift-style calls take none.
        BagIdSdk.configure(app, backend.baseUrl, FlowTestBed.APP_KEY)
        // The URL and token are padded with spaces, which exercises trimming. The Context comes
        // from the earlier `configure` call.
        BagIdSdk.configureWithFederatedToken(" ${backend.baseUrl} ", FlowTestBed.APP_KEY, " host-a ")
        offMain { BagIdSdk.initialize() }
        assertTrue(BagIdSdk.bagIdStateSnapshot.authenticated)
        assertNull(BagIdSdk.ebtBleSnapshot.connectedDevice)
        assertNotNull(BagIdSdk.atomicUiStateSnapshot)
        // A leading space before the boarding-pass data is tolerated. Text that is not a boarding
        // pass makes the `OrThrow` variant throw `BagIdSdkException`.
        val journey = offMain { BagIdSdk.loadJourneyBcbpOrThrow(" " + FlowTestBed.bcbp("SWF001"), null) }
        assertEquals("SWF001", journey.recordLocator)
        // Creating a tag for the loaded journey's passengers yields exactly one bag.
        val tagged = offMain { BagIdSdk.createBaggageTagOrThrow(CreateBaggageTagRequest(journey.journeyId, journey.passengers)) }
        assertEquals(1, tagged.baggage.size)
        assertThrows(BagIdSdkException::class.java) { offMain { BagIdSdk.loadJourneyBcbpOrThrow("not a boarding pass", null) } }
    }

    @Test
    fun headlessDeviceCallsAndCustodyPromptBridge() {
        // Signs in as `host-a`; the custody part below depends on which host holds the session.
        FlowTestBed.signIn("host-a")
        val tag = FlowTestBed.tag()
        val found = offMain {
            // An empty candidate list makes the resolver find the tag by its FICR id through a
            // scan, limited to 5 s. The trailing lambda is left empty.
            BagIdSdk.tryResolveDeviceByGuid(tag.ficrId, emptyList(), scanTimeoutMs = 5_000) {}
        }!!
        assertEquals(tag.identifier, found.deviceId)
        // Looking up the same FICR id among a list holding the found device returns that same
        // device.
        assertEquals(found, offMain { BagIdSdk.findDeviceByGuidAmong(listOf(found), tag.ficrId) })
        assertTrue(offMain { BagIdSdk.connectEbtWithScanFallback(found) }.isSuccess)
        val firmware = offMain { BagIdSdk.connectAndRunBleOperation(found, "READ_FIRMWARE", payload(tag)) }
        assertEquals("3.1.15", JSONObject(firmware).getJSONObject("data").getString("firmware"))

        // A v2.0 tag locked to another traveller's journey: the host answers the custody prompt.
        val locked = FlowTestBed.v20Tag()
        // The payload addresses the tag by its unique device id rather than a BLE address, and
        // carries transfer data for a journey under `SMITH`.
        val byFicr = """{"data":{"uniqueDeviceId":"${locked.ficrId}",${transferData(FlowTestBed.journeyWithBag("BRG001", "SMITH"))}}}"""
        // The first transfer, under `host-a`, succeeds and leaves this v2.0 tag holding that
        // journey.
        assertEquals("SUCCESS", JSONObject(offMain { BagIdSdk.runBleOperation("TRANSFER", byFicr) }).getString("status"))
        BagIdSdk.clearSession()
        FlowTestBed.signIn("host-b")
        // After signing in as `host-b`, a transfer to its own journey on the same tag needs
        // custody proof.
        val mine = """{"data":{"uniqueDeviceId":"${locked.ficrId}",${transferData(FlowTestBed.journeyWithBag("OWN003"))}}}"""
        val result = offMain {
            // The run is started with `async` so it can wait on the proof collector while this
            // coroutine watches for the prompt and answers it.
            val run = async { BagIdSdk.runBleOperation("TRANSFER", mine, BagIdSdk.managedBleCustodyProofCollector()) }
            // Waits up to 20 s for the first non-null prompt. Its hint shows the other traveller's
            // record locator masked, keeping only the first and last characters.
            val prompt = withTimeout(20_000) { BagIdSdk.managedBleCustodyPrompt.first { it != null } }!!
            assertEquals("B****1", prompt.hints.maskedRecordLocator)
            // The proof is accepted with surrounding spaces and a lowercase surname.
            BagIdSdk.submitManagedBleCustodyProof(" BRG001 ", "smith")
            run.await()
        }
        assertEquals("SUCCESS", JSONObject(result).getString("status"))
        // Once the run finishes, the prompt is cleared back to null.
        assertNull(BagIdSdk.managedBleCustodyPrompt.value)
        // Resets the process-wide custody host state so later tests do not inherit it.
        BagIdSdk.resetManagedBleCustodyHost()
    }

    @Test
    fun mapFlowSessionAndDevices() {
        // A null result means the session is ready. Failures come back as JSON with a code:
        // `INVALID_CONFIG` for a blank key, `INIT_UNAVAILABLE` for an unreachable backend.
        assertNull(offMain { prepareMapFlowSessionOrFailureJson(backend.baseUrl, FlowTestBed.APP_KEY, "host-a") })
        val invalid = JSONObject(offMain { prepareMapFlowSessionOrFailureJson(backend.baseUrl, " ", "host-a") }!!)
        assertEquals("INVALID_CONFIG", invalid.getString("code"))
        val unavailable = JSONObject(offMain { prepareMapFlowSessionOrFailureJson(unreachableUrl(), FlowTestBed.APP_KEY, "host-a") }!!)
        assertEquals("INIT_UNAVAILABLE", unavailable.getString("code"))
        assertEquals(listOf("Red Suitcase", "Test bag"), offMain { loadMapFlowDevices() }.map { it.displayName })
        assertNull(offMain { resolveMapFlowIosMapsKey() })
        assertEquals("CANCELLED", JSONObject(mapFlowCancelledResultJson()).getString("status"))
    }
}
