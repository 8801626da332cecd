package com.rennonia.sdk.ui.map

import androidx.activity.ComponentActivity
import android.content.Intent
import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.configure
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.ui.click
import com.rennonia.sdk.ui.finishedResult
import com.rennonia.sdk.ui.pumpUntil
import com.rennonia.sdk.ui.texts
import com.rennonia.stubs.backend.BackendStandIn
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapFlowActivityTest {
    companion object {
        private const val APP_KEY = "map-app-key"
        private lateinit var backend: BackendStandIn

        @BeforeClass @JvmStatic fun startBackend() {
            backend = BackendStandIn(APP_KEY, port = 0).start()
        }

        @AfterClass @JvmStatic fun stopBackend() = backend.close()
    }

    private val app = RuntimeEnvironment.getApplication()

    private fun launch(apiBaseUrl: String = backend.baseUrl, sourceAppKey: String = APP_KEY, useMockMap: Boolean = false): ComponentActivity {
        // The host configures the SDK with its context once, as the SDK asks before any session.
        BagIdSdk.configure(app, BagIdConfig(backend.baseUrl, APP_KEY, { "host-token" }))
        val intent = Intent(app, MapFlowActivity::class.java)
            .putExtra(MapFlowLaunchExtras.EXTRA_API_BASE_URL, apiBaseUrl.trim())
            .putExtra(MapFlowLaunchExtras.EXTRA_SOURCE_APP_KEY, sourceAppKey)
            .putExtra(MapFlowLaunchExtras.EXTRA_FEDERATED_TOKEN, "host-token")
            .putExtra(MapFlowLaunchExtras.EXTRA_PAYLOAD_JSON, "{}")
            .putExtra(MapFlowLaunchExtras.EXTRA_USE_MOCK_MAP, useMockMap)
        return Robolectric.buildActivity(MapFlowActivity::class.java, intent).setup().get()
    }

    private fun ComponentActivity.result(): JSONObject = finishedResult("com.rennonia.sdk.MAP_FLOW_RESULT_JSON")

    @Test
    fun showsTheDevicesOnTheMapAndClosesWithTheCancelledJson() {
        for (useMockMap in listOf(true, false)) {
            val map = launch(useMockMap = useMockMap)
            assertTrue(map.pumpUntil { "🔴 Red Suitcase" in map.texts() })
            val shown = map.texts()
            // Each device has a card and a marker described by its name.
            for (text in listOf("🟤 Test bag", "Red Suitcase", "Test bag", "BagID 2 for Apple", "With you · Now", "350 m away · 5 min ago", "Airport")) {
                assertTrue("$text in $shown", text in shown)
            }
            map.click("Close")
            val closed = map.result()
            assertEquals("CANCELLED", closed.getString("status"))
            assertEquals("cancelled", closed.getString("message"))
        }
    }

    @Test
    fun missingExtrasOrARefusingBackendFinishWithFailure() {
        val missing = launch(apiBaseUrl = " ").result()
        assertEquals("INVALID_INTENT", missing.getString("code"))
        val refused = launch(sourceAppKey = "unknown-app-key").result()
        assertEquals("FAILURE", refused.getString("status"))
        assertEquals("INIT_UNAVAILABLE", refused.getString("code"))
    }
}
