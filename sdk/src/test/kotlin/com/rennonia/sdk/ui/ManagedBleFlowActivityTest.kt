package com.rennonia.sdk.ui

import android.app.Activity
import android.content.Intent
import com.rennonia.sdk.BagIdRnFacade
import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.runBleOperation
import com.rennonia.sdk.ui.FlowTestBed.backend
import com.rennonia.sdk.ui.FlowTestBed.nametagBase64
import com.rennonia.sdk.ui.FlowTestBed.offMain
import com.rennonia.sdk.ui.FlowTestBed.payload
import com.rennonia.stubs.backend.BackendStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** ManagedBleFlowActivity started as a host app starts it, against the backend and tag stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ManagedBleFlowActivityTest {

    /**
     * Wraps one activity launch, so the activity and its scene driver are created once and shared
     * by the test's clicks and the final result read.
     */
    private class Flow(private val controller: ActivityController<ManagedBleFlowActivity>) {
        val activity: ManagedBleFlowActivity = controller.get()
        val ui = ComposeSceneDriver(activity)

        /** Waits for the activity to finish and returns its result code and JSON. */
        fun result(timeoutMs: Long = 30_000): Pair<Int, JSONObject> {
            // The activity only calls finish; waitUntil runs the main looper until that happens,
            // or fails after the timeout and lists the texts on screen.
            ui.waitUntil("the flow to finish", timeoutMs) { activity.isFinishing }
            val shadow = shadowOf(activity)
            // As the system does after finish(): the screen goes away, which stops its scan.
            controller.pause().stop().destroy()
            // Every finished flow in these tests is expected to leave a result intent that holds
            // result JSON, so a missing one fails at the !!.
            return shadow.resultCode to JSONObject(BagIdRnFacade.managedFlowResultJson(shadow.resultIntent)!!)
        }
    }

    private fun start(
        operation: String,
        payloadJson: String?,
        token: String = "host-a",
        apiBaseUrl: String = backend.baseUrl,
        useMockBle: Boolean = false,
        promptTracking: Boolean = false,
    ): Flow {
        // A null payloadJson names no tag, which leaves the user to pick one from the scanned
        // list.
        val intent = BagIdRnFacade.managedBleFlowIntent(
            RuntimeEnvironment.getApplication(), apiBaseUrl, FlowTestBed.APP_KEY, token, operation, payloadJson,
            promptTracking = promptTracking, useMockBle = useMockBle,
        )
        // setup() takes the activity through create, start and resume, so the flow is already
        // running when Flow is returned.
        return Flow(Robolectric.buildActivity(ManagedBleFlowActivity::class.java, intent).setup())
    }

    private fun success(flow: Flow, operation: String): JSONObject {
        val (code, json) = flow.result()
        assertEquals("$operation: $json", "SUCCESS", json.getString("status"))
        // Successes, failures with a code (INVALID_INTENT, INVALID_PAYLOAD, INIT_UNAVAILABLE) all
        // finish with RESULT_OK; only the back-press test sees RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(operation, json.getString("operation"))
        return json.getJSONObject("data")
    }

    @After
    fun tearDown() = FlowTestBed.reset()

    @Test
    fun missingExtrasFinishWithInvalidIntentAndNoScreen() {
        val flow = Flow(
            Robolectric.buildActivity(
                ManagedBleFlowActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), ManagedBleFlowActivity::class.java),
            ).setup(),
        )
        val (code, json) = flow.result()
        val activity = flow.activity
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("INVALID_INTENT", json.getString("code"))
        // A null composeScene shows that the flow finished before it set any content.
        assertNull(activity.composeScene)
    }

    @Test
    fun userPicksTheTagAndConnects() {
        val tag = FlowTestBed.tag()
        tag.battery = 44
        // With no payload the flow scans and lists tags; the test waits for the found title, picks
        // its tag by identifier, then presses connect.
        val flow = start("read_battery", null)
        flow.ui.waitForText(ManagedBleCopy.FOUND_TITLE)
        assertTrue(flow.ui.hasText(ManagedBleCopy.BAG_ID_MODEL))
        flow.ui.click(tag.identifier)
        flow.ui.click(ManagedBleCopy.CONNECT)
        assertEquals(44, success(flow, "READ_BATTERY").getInt("batteryLevel"))
        // The flow disconnects from the tag before it returns its result.
        assertFalse(tag.isConnected)
    }

    @Test
    fun eachOperationAutoSelectsTheTagByItsUniqueDeviceId() {
        val tag = FlowTestBed.tag()
        val p = payload(tag)
        // Every start launches a separate activity; payload p names the tag by GUID and advertised
        // FICR, so no tap is needed.
        assertEquals("3.1.15", success(start("READ_FIRMWARE", p), "READ_FIRMWARE").getString("firmware"))
        assertEquals(tag.identifier, success(start("READ_RFID_TID", p), "READ_RFID_TID").getString("resolvedBleDeviceId"))
        success(start("HIDE_TICKET", p), "HIDE_TICKET")
        assertTrue(tag.ticketHidden)
        success(start("RESTORE_TICKET", p), "RESTORE_TICKET")
        assertFalse(tag.ticketHidden)
        success(start("SEND_NAMETAG", payload(tag, "\"imageBase64\":\"$nametagBase64\"")), "SEND_NAMETAG")
        assertArrayEquals(FlowTestBed.nametagImage, tag.nametagImage)
        assertTrue(success(start("READ_HUBBLE_ID", p), "READ_HUBBLE_ID").getString("hubbleId").isNotEmpty())
        success(start("HUBBLE_SETUP", p), "HUBBLE_SETUP")
        assertTrue(tag.hubbleProvisioned)
        // selection.deviceId picks the tag too.
        val bySelection = success(start("READ_BATTERY", """{"selection":{"deviceId":"${tag.identifier}"}}"""), "READ_BATTERY")
        // The expected value is read back from the tag because this test never sets the battery
        // level.
        assertEquals(tag.battery, bySelection.getInt("batteryLevel"))
    }

    @Test
    fun transferAsksForCustodyProofOnScreenThenClear() {
        // Another traveller's journey holds the tag, so this host must prove custody on the form.
        val tag = FlowTestBed.v20Tag()
        val byFicr = """{"data":{"uniqueDeviceId":"${tag.ficrId}"}}"""
        FlowTestBed.signIn("host-a")
        val theirs = FlowTestBed.journeyWithBag("CUS001", "SMITH")
        // dropLast(2) removes the closing "}}" so the transfer entries land inside data:
        // {"data":{"uniqueDeviceId":"X"}} becomes {"data":{"uniqueDeviceId":"X","baggageId":...}}
        // once "}}" is appended again.
        val theirTransfer = offMain { BagIdSdk.runBleOperation("TRANSFER", byFicr.dropLast(2) + "," + transferData(theirs) + "}}") }
        assertEquals("SUCCESS", JSONObject(theirTransfer).getString("status"))
        // Host-b must sign in afresh, under its own token, to hit the custody check on the tag
        // host-a attached.
        BagIdSdk.clearSession()

        FlowTestBed.signIn("host-b")
        val mine = FlowTestBed.journeyWithBag("OWN002")
        val flow = start("TRANSFER", byFicr.dropLast(2) + "," + transferData(mine) + "}}", token = "host-b")
        flow.ui.waitForText("Record locator")
        // The hint masks the holder's record locator: CUS001 shows as C****1, keeping the first
        // and last characters.
        assertTrue(flow.ui.hasText("C****1"))
        assertTrue(flow.ui.hasText("Attempt 1 of 3"))
        // A wrong answer comes back with the backend's message and the next attempt.
        flow.ui.type("Record locator", "WRONG1")
        flow.ui.type("Surname", "SMITH")
        flow.ui.click("Continue")
        flow.ui.waitForText("Attempt 2 of 3")
        assertTrue(flow.ui.texts().toString(), flow.ui.hasText("does not match"))
        flow.ui.type("Record locator", "CUS001")
        flow.ui.type("Surname", "SMITH")
        flow.ui.click("Continue")
        val transfer = success(flow, "TRANSFER")
        assertTrue(transfer.getBoolean("attachmentSuccess"))
        // The tag now carries host-b's journey, whose passenger is DOE/JANE from the default
        // surname in bcbp.
        assertTrue(tag.ticket!!.startsWith("DOE/JANE"))

        assertTrue(success(start("CLEAR", byFicr, token = "host-b"), "CLEAR").getBoolean("unlocked"))
        assertNull(tag.ticket)
    }

    @Test
    fun failingOperationReturnsItsCode() {
        val tag = FlowTestBed.tag()
        // SEND_NAMETAG with no imageBase64 fails, and the code comes back in the result JSON.
        val (code, json) = start("SEND_NAMETAG", payload(tag)).result()
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("INVALID_PAYLOAD", json.getString("code"))
    }

    @Test
    fun backCancels() {
        FlowTestBed.tag()
        val flow = start("READ_BATTERY", null)
        flow.ui.waitForText(ManagedBleCopy.FOUND_TITLE)
        // onBackPressed is deprecated but still reaches the activity's back handling under
        // Robolectric.
        @Suppress("DEPRECATION") flow.activity.onBackPressed()
        val (code, json) = flow.result()
        assertEquals(Activity.RESULT_CANCELED, code)
        assertEquals("CANCELLED", json.getString("status"))
    }

    @Test
    fun mockBleListsTheMockTagsAndReturnsTheMockedResult() {
        val flow = start("READ_BATTERY", null, useMockBle = true)
        val mock = ManagedBleSimulatorMock.devices(null)
        // Waiting for the second mock device makes sure the list has at least two entries before
        // the first is picked.
        flow.ui.waitForText(mock[1].deviceId)
        flow.ui.click(mock[0].deviceId)
        flow.ui.click(ManagedBleCopy.CONNECT)
        val data = success(flow, "READ_BATTERY")
        // The mock path marks its data as mocked and echoes the picked device's id.
        assertTrue(data.getBoolean("mocked"))
        assertEquals(mock[0].deviceId, data.getString("deviceId"))
    }

    @Test
    fun trackingOptInAfterASuccessSetsUpTheTagThenReturnsTheResult() {
        // promptTracking makes the flow offer tracking setup after the operation succeeds, before
        // it returns the result.
        val flow = start("READ_FIRMWARE", null, useMockBle = true, promptTracking = true)
        val mock = ManagedBleSimulatorMock.devices(null)
        flow.ui.click(mock[1].deviceId)
        flow.ui.click(ManagedBleCopy.CONNECT)
        flow.ui.click(TrackingCopy.START)
        flow.ui.click(TrackingCopy.CHECK1)
        flow.ui.click(TrackingCopy.ENABLE)
        // Enabling needs both consents.
        assertTrue(flow.ui.hasText(TrackingCopy.CONSENT_TITLE))
        flow.ui.click(TrackingCopy.CHECK2)
        flow.ui.click(TrackingCopy.ENABLE)
        flow.ui.waitForText(TrackingCopy.SETUP_TITLE)
        // The result comes back only after tracking setup is shown, and it still names the device
        // picked before connecting.
        assertEquals(mock[1].deviceId, success(flow, "READ_FIRMWARE").getString("deviceId"))
    }

    @Test
    fun unreachableBackendEndsInInitUnavailable() {
        val closed = BackendStandIn(FlowTestBed.APP_KEY, port = 0).start()
        val url = closed.baseUrl
        closed.close()
        val (code, json) = start("READ_BATTERY", null, apiBaseUrl = url).result()
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("INIT_UNAVAILABLE", json.getString("code"))
        // The code says initialization failed, and reason tells that the failure was a network
        // error.
        assertEquals("NETWORK_ERROR", json.getString("reason"))
    }
}
