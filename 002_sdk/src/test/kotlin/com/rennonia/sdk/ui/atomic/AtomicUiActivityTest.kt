package com.rennonia.sdk.ui.atomic

import androidx.activity.ComponentActivity
import android.content.Intent
import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.configure
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.ui.click
import com.rennonia.sdk.ui.finishedResult
import com.rennonia.sdk.ui.texts
import com.rennonia.stubs.backend.BackendStandIn
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AtomicUiActivityTest {
    companion object {
        private const val APP_KEY = "atomic-app-key"
        private lateinit var backend: BackendStandIn

        @BeforeClass @JvmStatic fun startBackend() {
            backend = BackendStandIn(APP_KEY, port = 0).start()
        }

        @AfterClass @JvmStatic fun stopBackend() = backend.close()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun clearAtomicState() = AtomicUi.clearState()

    private fun launch(
        operation: String,
        tagType: String? = null,
        payloadJson: String? = null,
        sourceAppKey: String = "",
    ): ComponentActivity {
        // The host configures the SDK with its context once, as the SDK asks before any session.
        BagIdSdk.configure(app, BagIdConfig(backend.baseUrl, APP_KEY, { "host-token" }))
        val apiBaseUrl = if (sourceAppKey.isEmpty()) "" else backend.baseUrl
        val intent = Intent(app, AtomicUiActivity::class.java)
            .putExtra(AtomicUiLaunchExtras.EXTRA_OPERATION, operation.trim())
            .putExtra(AtomicUiLaunchExtras.EXTRA_API_BASE_URL, apiBaseUrl)
            .putExtra(AtomicUiLaunchExtras.EXTRA_SOURCE_APP_KEY, sourceAppKey)
            .putExtra(AtomicUiLaunchExtras.EXTRA_FEDERATED_TOKEN, "host-token")
            .putExtra(AtomicUiLaunchExtras.EXTRA_PAYLOAD_JSON, payloadJson ?: "{}")
            .putExtra(AtomicUiLaunchExtras.EXTRA_TAG_TYPE, tagType)
        return Robolectric.buildActivity(AtomicUiActivity::class.java, intent).setup().get()
    }

    private fun ComponentActivity.result(): JSONObject = finishedResult("com.rennonia.sdk.ATOMIC_UI_RESULT_JSON")

    @Test
    fun selectTagTypeConfirmedRememberedForNextLaunchAndCancelled() {
        val chosen = launch("SELECT_TAG_TYPE").run {
            click("Other bag tag")
            click("Remember my choice")
            click("Confirm")
            result()
        }
        assertEquals("SUCCESS", chosen.getString("status"))
        assertEquals("other", chosen.getJSONObject("data").getString("tagType"))
        assertTrue(chosen.getJSONObject("data").getBoolean("rememberChoice"))
        // The next launch starts on the remembered choice, so Confirm alone returns it.
        val again = launch("SELECT_TAG_TYPE").run {
            click("Confirm")
            result()
        }
        assertEquals("other", again.getJSONObject("data").getString("tagType"))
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
        assertEquals("other", skipped.getJSONObject("data").getString("tagType"))
        // Next time that type finishes with SKIP without a tap; the other type still asks.
        val skippedAgain = launch("PREPARE_TAG", tagType = "other").result()
        assertEquals("SKIP", skippedAgain.getJSONObject("data").getString("action"))
        assertTrue("Continue" in launch("PREPARE_TAG", tagType = "bagid").texts())
    }

    @Test
    fun serviceInfoAcceptedThenAlreadyRecordedOnTheNextLaunch() {
        val accepted = launch("SERVICE_INFO", sourceAppKey = APP_KEY).run {
            click("Accept")
            result()
        }
        assertEquals("SUCCESS", accepted.getString("status"))
        assertTrue(accepted.getJSONObject("data").getBoolean("accepted"))
        assertFalse(accepted.getJSONObject("data").getBoolean("alreadyRecorded"))
        val recorded = launch("SERVICE_INFO", sourceAppKey = APP_KEY).result()
        assertTrue(recorded.getJSONObject("data").getBoolean("alreadyRecorded"))
        assertTrue(AtomicUi.snapshot().serviceInfoAccepted)
    }

    @Test
    fun failuresOfLaunchOperationTagTypeAndSession() {
        val refused = launch("SERVICE_INFO", sourceAppKey = "unknown-app-key").result()
        assertEquals("INIT_UNAVAILABLE", refused.getString("code"))
        val noConfig = launch("SERVICE_INFO").result()
        assertEquals("INVALID_CONFIG", noConfig.getString("code"))
        val missing = launch(" ").result()
        assertEquals("FAILURE", missing.getString("status"))
        assertEquals("INVALID_INTENT", missing.getString("code"))
        val unknown = launch("SHOW_MAP").result()
        assertEquals("UNKNOWN_OPERATION", unknown.getString("code"))
        val noTagType = launch("PREPARE_TAG").result()
        assertEquals("INVALID_INTENT", noTagType.getString("code"))
        assertEquals("PREPARE_TAG", noTagType.getString("operation"))
    }
}
