/*
 * Launches MapFlowActivity through BagIdRnFacade.mapFlowIntent and reads its result back with
 * mapFlowResultJson, after ComposeSceneDriver has waited for the scene and tapped through it. The
 * tests cover the device cards and markers with both map implementations, a host data source that
 * returns no devices, applying the Maps API key, and launches that fail.
 * MapFlowRunner.deviceMapDataSource is shared state, so the test that replaces it puts the default
 * back afterwards.
 */
package com.rennonia.sdk.ui.map

import android.app.Activity
import androidx.activity.ComponentActivity
import com.rennonia.sdk.BagIdRnFacade
import com.rennonia.sdk.ui.ComposeSceneDriver
import com.rennonia.sdk.ui.FlowTestBed
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The map flow's jobs, launched as a host app launches it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MapFlowActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: ComponentActivity

    /**
     * Configures the SDK before each test, as a host does before any launch.
     */
    @Before
    fun hostConfigured() =
        BagIdRnFacade.configureWithFederatedToken(app, FlowTestBed.backend.baseUrl, FlowTestBed.APP_KEY, "host-a")

    /**
     * The defaults make a valid launch; each test overrides only the value it checks.
     */
    private fun launch(
        apiBaseUrl: String = FlowTestBed.backend.baseUrl,
        sourceAppKey: String = FlowTestBed.APP_KEY,
        useMockMap: Boolean = false,
    ): ComposeSceneDriver {
        val intent = BagIdRnFacade.mapFlowIntent(app, apiBaseUrl, sourceAppKey, "host-a", null, useMockMap = useMockMap)
        activity = Robolectric.buildActivity(MapFlowActivity::class.java, intent).setup().get()
        return ComposeSceneDriver(activity)
    }

    /** Waits for the activity to finish and returns its result JSON (always RESULT_OK). */
    private fun ComposeSceneDriver.result(): JSONObject {
        waitUntil("the result") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return JSONObject(BagIdRnFacade.mapFlowResultJson(shadowOf(activity).resultIntent)!!)
    }

    @Test
    fun showsTheDevicesOnTheMapAndClosesWithTheCancelledJson() {
        // Both map implementations have to show the same cards and markers, and close the same
        // way.
        for (useMockMap in listOf(true, false)) {
            val map = launch(useMockMap = useMockMap)
            // The devices load after the first frame, so the test waits for a marker before it
            // reads the texts.
            map.waitForText("🔴 Red Suitcase")
            val shown = map.texts()
            // Each device has a card, and a marker on the map described by its name.
            for (text in listOf("🟤 Test bag", "Red Suitcase", "Test bag", "BagID 2 for Apple", "With you · Now", "350 m away · 5 min ago", "Airport")) {
                assertTrue("$text in $shown", text in shown)
            }
            // Close finishes with CANCELLED and the message "cancelled", still under RESULT_OK.
            map.click("Close")
            val closed = map.result()
            assertEquals("CANCELLED", closed.getString("status"))
            assertEquals("cancelled", closed.getString("message"))
        }
    }

    @Test
    fun hostSourcesAndTheMapsKey() {
        // A host source with no devices shows none, not the mock devices.
        MapFlowRunner.deviceMapDataSource = EmptyDeviceMapDataSource()
        try {
            val map = launch()
            // Waits until loading ends, so that the empty list is what gets checked.
            map.waitUntil("the devices") { "Loading…" !in map.texts() }
            // With no devices, only the heading and the Close button remain on screen.
            assertEquals(listOf("My bags", "Close"), map.texts())
            map.click("Close")
            assertEquals("CANCELLED", map.result().getString("status"))
        } finally {
            MapFlowRunner.deviceMapDataSource = MockDeviceMapDataSource()
        }
        // The key is trimmed and written into the application's metadata under the Google Maps API
        // key name.
        applyAndroidMapsApiKey(app, " key-1 ")
        assertEquals("key-1", app.applicationInfo.metaData.getString("com.google.android.geo.API_KEY"))
    }

    @Test
    fun missingExtrasOrARefusingBackendFinishWithFailure() {
        // A blank base URL fails as INVALID_INTENT.
        val missing = launch(apiBaseUrl = " ").result()
        assertEquals("INVALID_INTENT", missing.getString("code"))
        // A source app key the backend does not know fails as INIT_UNAVAILABLE.
        val refused = launch(sourceAppKey = "unknown-app-key").result()
        assertEquals("FAILURE", refused.getString("status"))
        assertEquals("INIT_UNAVAILABLE", refused.getString("code"))
    }
}
