/*
 * Runs the BagId SDK end to end inside Robolectric, with main launching HostApp through JUnit. The
 * run test starts the backend and registers two tags with the radio. It signs in as an earlier
 * traveller, who transfers a bag onto the first tag, then clears that session. It then signs in as
 * a second traveller whose collector answers the custody prompt with the earlier booking,
 * transfers, reads the battery, clears the tag and runs the managed BLE flow. Every SDK call goes
 * through step, and configure must precede each initialize.
 */
package com.rennonia.example

import android.os.Looper
import com.rennonia.sdk.BagIdRnFacade
import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.configure
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.ClearTagRequest
import com.rennonia.sdk.models.CreateBaggageTagRequest
import com.rennonia.sdk.models.CustodyHints
import com.rennonia.sdk.models.CustodyProofCollector
import com.rennonia.sdk.models.CustodyProofInput
import com.rennonia.sdk.models.Journey
import com.rennonia.sdk.models.LoadJourneyRequest
import com.rennonia.sdk.models.TransferTagRequest
import com.rennonia.sdk.ui.ManagedBleFlowActivity
import com.rennonia.standin.ble.StandInBagIdV20Tag
import com.rennonia.standin.ble.StandInBagIdV21Tag
import com.rennonia.standin.ble.StandInBleRadio
import com.rennonia.stubs.backend.BackendStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.system.exitProcess

/** Runs [HostApp] inside Robolectric, the Android host, and exits with its outcome. */
fun main() {
    val result = JUnitCore.runClasses(HostApp::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit code is 0 only when every test passed, so a failure shows to the caller of the
    // process as 1.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * The same key goes to the backend, to every sign-in and to the managed flow.
 */
private const val APP_KEY = "example-app"
private const val TAG_ID = "AA:00:00:00:00:20"
private const val TAG_FICR = "00000000000000A0"

/** A host app's part: the backend and the tags are stand-ins, everything else is the SDK. */
@RunWith(RobolectricTestRunner::class)
class HostApp {
    /**
     * A getter, so each use reads the application Robolectric currently holds.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** Runs an SDK call off the main thread while the main looper runs what the SDK posts to it. */
    private fun <T> step(name: String, show: (T) -> Any? = { it }, block: suspend CoroutineScope.() -> T): T {
        // The call runs on IO so this thread stays free to idle the main looper, which runs the
        // SDK's withContext(Dispatchers.Main) hops; awaiting on this thread instead would never
        // let them run.
        val call = CoroutineScope(Dispatchers.IO).async(block = block)
        while (!call.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        // The call has already completed, so this does not block; await rethrows any exception the
        // block threw.
        return runBlocking { call.await() }.also { println("$name -> ${show(it)}") }
    }

    private fun signIn(backend: BackendStandIn, traveller: String, collector: CustodyProofCollector? = null) {
        // The token provider returns the traveller name, which loginWithFederated sends as the
        // federated token when no host provider is set, so each sign-in presents a different
        // token.
        val config = BagIdConfig(backend.baseUrl, APP_KEY, tokenProvider = { traveller }, custodyProofCollector = collector)
        BagIdSdk.configure(context, config)
        // initialize reports failure as InitResult.Unavailable instead of throwing, so a failed
        // sign-in is only printed here.
        step("initialize as $traveller") { BagIdSdk.initialize() }
    }

    private fun bagFor(bcbp: String): Journey {
        val summary = { it: Result<Journey> -> it.map { j -> "journey ${j.journeyId} ${j.recordLocator} ${j.flights} bags ${j.baggage}" } }
        // getOrThrow turns any load failure into a test failure.
        val journey = step("loadJourney", summary) { BagIdSdk.loadJourney(LoadJourneyRequest.Bcbp(bcbp)) }.getOrThrow()
        return step("createBaggageTag", summary) {
            BagIdSdk.createBaggageTag(CreateBaggageTagRequest(journey.journeyId, journey.passengers))
        }.getOrThrow()
    }

    private fun transfer(journey: Journey) = step("transferTag") {
        // Passing the journey lets transferTag build the display ticket from the baggage entry
        // with this id; its journeyId must match the request's or the transfer fails.
        BagIdSdk.transferTag(TransferTagRequest(TAG_ID, TAG_FICR, journey.baggage.first().baggageId, journey.journeyId, journey = journey))
    }

    @Test
    fun run() {
        BackendStandIn(APP_KEY).start().use { backend ->
            println("backend stand-in at ${backend.baseUrl}")
            // The cast keeps the concrete tag so its ticket can be printed later.
            val tag = StandInBleRadio.register(StandInBagIdV20Tag(TAG_ID, TAG_FICR, battery = 64, firmware = "2.0.7")) as StandInBagIdV20Tag
            // A second tag, so the scan below can find two devices.
            StandInBleRadio.register(StandInBagIdV21Tag("BB:00:00:00:00:21", "00000000000000B1", backend.tokenSigningCertificate))

            // The tag still carries an earlier traveller's bag, so the backend holds it locked.
            signIn(backend, "earlier-traveller")
            step("connectEbt") { BagIdSdk.connectEbt(TAG_ID) }
            transfer(bagFor(bcbp("EAR001", "SMITH")))
            step("disconnectEbt") { BagIdSdk.disconnectEbt() }
            // Clears tokens, the secure store and the repositories, so the next initialize cannot
            // reuse the earlier traveller's refresh token.
            BagIdSdk.clearSession()

            // The app's traveller: the SDK asks the host for custody proof of the earlier bag.
            signIn(backend, "traveller", object : CustodyProofCollector {
                // Called only when the lock lookup requires proof; the same answer is given on
                // every attempt.
                override suspend fun collect(hints: CustodyHints, attemptIndex: Int, maxAttempts: Int, lastSubmissionError: String?): CustodyProofInput {
                    println("custody prompt $attemptIndex/$maxAttempts: $hints")
                    return CustodyProofInput("EAR001", "SMITH")
                }
            })
            val journey = bagFor(bcbp("EXA001", "DOE"))
            step("scanForEbtTags") {
                // Fails the test if two devices are not found within 10 seconds; take(2) ends the
                // scan once both are seen.
                withTimeout(10_000) { BagIdSdk.scanForEbtTags().filterIsInstance<BagIdScanEvent.DeviceFound>().take(2).toList() }
                    .map { it.device.deviceId to it.device.identity }
            }
            step("connectEbt") { BagIdSdk.connectEbt(TAG_ID) }
            transfer(journey)
            println("the tag shows: ${tag.ticket}")
            step("readEbtBattery") { BagIdSdk.readEbtBattery() }
            // clearTag returns success even when the backend unlock fails, with unlocked set to
            // false.
            step("clearTag") { BagIdSdk.clearTag(ClearTagRequest(TAG_ID, TAG_FICR)) }
            step("disconnectEbt") { BagIdSdk.disconnectEbt() }
            println("managed BLE flow READ_BATTERY -> ${managedFlow(backend, "READ_BATTERY", """{"selection":{"deviceId":"$TAG_ID"}}""")}")
        }
    }

    /** Starts the managed BLE flow screen as a host app does and returns its result JSON. */
    private fun managedFlow(backend: BackendStandIn, operation: String, payloadJson: String): String? {
        val intent = BagIdRnFacade.managedBleFlowIntent(context, backend.baseUrl, APP_KEY, "traveller", operation, payloadJson)
        // setup drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(ManagedBleFlowActivity::class.java, intent).setup().get()
        val until = System.currentTimeMillis() + 30_000
        // Stops when the screen finishes or after 30 seconds, whichever comes first.
        while (!activity.isFinishing && System.currentTimeMillis() < until) {
            // The screen's frames are posted to the main looper with a delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return BagIdRnFacade.managedFlowResultJson(shadowOf(activity).resultIntent)
    }

    /** An IATA BCBP for [surname]/JANE, booking [pnr], KL641 AMS-JFK. */
    private fun bcbp(pnr: String, surname: String) =
        "M1" + "$surname/JANE MS".padEnd(20) + "E" + pnr.padEnd(7) + "AMSJFKKL 0641 123Y012A0001 100"
}
