/*
 * Runs AtomicUiActivity end to end the way a host does: an intent is built with
 * BagIdRnFacade.atomicUiIntent, Robolectric creates the activity, ComposeSceneDriver taps through
 * the screens, and atomicUiResultJson reads the result back. The remembered state lives in
 * AtomicUi and is cleared before each test, so launches within one test see each other's choices
 * while separate tests stay independent. Every outcome, cancel and failure included, comes back as
 * RESULT_OK, with the real status carried in the JSON.
 */
package com.rennonia.sdk.ui.atomic

import android.app.Activity
import androidx.activity.ComponentActivity
import com.rennonia.sdk.BagIdRnFacade
import com.rennonia.sdk.ui.ComposeSceneDriver
import com.rennonia.sdk.ui.FlowTestBed
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The atomic UI's jobs, each launched as a host app launches it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AtomicUiActivityTest {
    /**
     * The application context, used both to configure the SDK and to build each launch intent.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun hostConfigured() {
        // Clears the remembered tag type, the skipped types and the service-info acceptance, so
        // the outcome of a test does not depend on the order tests run in.
        AtomicUi.clearState()
        // The host configures the SDK with its context once, as the SDK asks before any session.
        BagIdRnFacade.configureWithFederatedToken(app, FlowTestBed.backend.baseUrl, FlowTestBed.APP_KEY, "host-a")
    }

    private fun launch(
        operation: String,
        tagType: String? = null,
        payloadJson: String? = null,
        sourceAppKey: String = "",
    ): ComposeSceneDriver {
        // A launch without a source app key gets a blank base URL as well; only the service-info
        // launches pass both.
        val apiBaseUrl = if (sourceAppKey.isEmpty()) "" else FlowTestBed.backend.baseUrl
        val intent = BagIdRnFacade.atomicUiIntent(app, operation, apiBaseUrl, sourceAppKey, "host-a", payloadJson, tagType)
        // setup() takes the activity through create, start and resume, so the first screen is
        // composed before the driver starts tapping.
        activity = Robolectric.buildActivity(AtomicUiActivity::class.java, intent).setup().get()
        return ComposeSceneDriver(activity)
    }

    /**
     * The activity of the latest launch; each launch overwrites it, so result() always reads the
     * most recently launched one.
     */
    private lateinit var activity: ComponentActivity

    /** Waits for the activity to finish and returns its result JSON (always RESULT_OK). */
    private fun ComposeSceneDriver.result(): JSONObject {
        // The result intent is complete only once the activity finishes, so the code and JSON are
        // read after this wait.
        waitUntil("the result") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The !! fails the test when the result intent carries no JSON.
        return JSONObject(BagIdRnFacade.atomicUiResultJson(shadowOf(activity).resultIntent)!!)
    }

    @Test
    fun selectTagTypeConfirmedRememberedForNextLaunchAndCancelled() {
        // Picks the other tag type, ticks the remember box, then confirms.
        val chosen = launch("SELECT_TAG_TYPE").run {
            click("Other bag tag")
            click("Remember my choice")
            click("Confirm")
            result()
        }
        assertEquals("SUCCESS", chosen.getString("status"))
        // The "Other bag tag" choice is reported as tagType "other".
        assertEquals("other", chosen.getJSONObject("data").getString("tagType"))
        assertTrue(chosen.getJSONObject("data").getBoolean("rememberChoice"))
        // The next launch starts on the remembered choice, so Confirm alone returns it.
        val again = launch("SELECT_TAG_TYPE").run {
            click("Confirm")
            result()
        }
        assertEquals("other", again.getJSONObject("data").getString("tagType"))
        // Cancel finishes with CANCELLED and echoes the operation, and the choice remembered on
        // the first launch stays in AtomicUi.
        val cancelled = launch("SELECT_TAG_TYPE").run {
            click("Cancel")
            result()
        }
        assertEquals("CANCELLED", cancelled.getString("status"))
        assertEquals("SELECT_TAG_TYPE", cancelled.getString("operation"))
        assertEquals(AtomicTagType.OTHER, AtomicUi.snapshot().rememberedTagType)
    }

    @Test
    fun prepareTagContinueCancelAndSkipThatHoldsForTheNextLaunch() {
        // With the tag type given at launch, Continue reports CONTINUE together with that type.
        val continued = launch("PREPARE_TAG", tagType = "bagid").run {
            click("Continue")
            result()
        }
        assertEquals("CONTINUE", continued.getJSONObject("data").getString("action"))
        assertEquals("bagid", continued.getJSONObject("data").getString("tagType"))
        val cancelled = launch("PREPARE_TAG", tagType = "bagid").run {
            click("Cancel")
            result()
        }
        assertEquals("CANCELLED", cancelled.getString("status"))
        // The tag type comes from the payload when the launch names none.
        val skipped = launch("PREPARE_TAG", payloadJson = """{"data":{"tagType":"bagtag"}}""").run {
            click("Skip")
            result()
        }
        assertEquals("SKIP", skipped.getJSONObject("data").getString("action"))
        // The payload's "bagtag" resolves to the "other" tag type.
        assertEquals("other", skipped.getJSONObject("data").getString("tagType"))
        // Next time that type finishes with SKIP without a tap; the other type still asks.
        val skippedAgain = launch("PREPARE_TAG", tagType = "other").result()
        assertEquals("SKIP", skippedAgain.getJSONObject("data").getString("action"))
        // The bagid type was never skipped, so its screen stays open and waits with a Continue
        // button.
        launch("PREPARE_TAG", tagType = "bagid").waitForText("Continue")
    }

    @Test
    fun serviceInfoAcceptedThenAlreadyRecordedOnTheNextLaunch() {
        // A valid app key lets the accept be recorded with the backend.
        val accepted = launch("SERVICE_INFO", sourceAppKey = FlowTestBed.APP_KEY).run {
            click("Accept")
            result()
        }
        assertEquals("SUCCESS", accepted.getString("status"))
        assertTrue(accepted.getJSONObject("data").getBoolean("accepted"))
        assertFalse(accepted.getJSONObject("data").getBoolean("alreadyRecorded"))
        // The second launch finishes without a tap and reports the acceptance as already recorded.
        val recorded = launch("SERVICE_INFO", sourceAppKey = FlowTestBed.APP_KEY).result()
        assertTrue(recorded.getJSONObject("data").getBoolean("alreadyRecorded"))
        assertTrue(AtomicUi.snapshot().serviceInfoAccepted)
    }

    @Test
    fun failuresOfLaunchOperationTagTypeAndSession() {
        // A source app key the backend does not know gives INIT_UNAVAILABLE.
        val refused = launch("SERVICE_INFO", sourceAppKey = "unknown-app-key").result()
        assertEquals("INIT_UNAVAILABLE", refused.getString("code"))
        // With neither a key nor a base URL, service info fails with INVALID_CONFIG.
        val noConfig = launch("SERVICE_INFO").result()
        assertEquals("INVALID_CONFIG", noConfig.getString("code"))
        // A blank operation fails as INVALID_INTENT.
        val missing = launch(" ").result()
        assertEquals("FAILURE", missing.getString("status"))
        assertEquals("INVALID_INTENT", missing.getString("code"))
        val unknown = launch("SHOW_MAP").result()
        assertEquals("UNKNOWN_OPERATION", unknown.getString("code"))
        // PREPARE_TAG with no tag type in either the launch or a payload fails as INVALID_INTENT
        // and echoes the operation.
        val noTagType = launch("PREPARE_TAG").result()
        assertEquals("INVALID_INTENT", noTagType.getString("code"))
        assertEquals("PREPARE_TAG", noTagType.getString("operation"))
    }
}
