package com.rennonia.sdk

import android.os.Looper
import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.bagidEbt.domain.EbtBleDeviceState
import com.rennonia.sdk.host.BagIdHostListener
import com.rennonia.sdk.host.BagIdTokenProvider
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.BagIdState
import com.rennonia.sdk.models.InitResult
import com.rennonia.sdk.models.UnavailableReason
import com.rennonia.sdk.network.BagIdSdkSession
import com.rennonia.standin.ble.StandInBleRadio
import com.rennonia.stubs.backend.BackendStandIn
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The public jobs of [BagIdSdk], each run as a host app runs them: configure with a Context,
 * initialize against the backend stand-in on loopback, then BLE work against stand-in tags.
 */
@RunWith(RobolectricTestRunner::class)
class BagIdSdkJobsTest {

    companion object {
        const val APP_KEY = "sdk-test-app"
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
        val states = CopyOnWriteArrayList<BagIdState>()
        val ble = CopyOnWriteArrayList<EbtBleDeviceState>()
        val events = CopyOnWriteArrayList<Pair<String, String?>>()
        override fun onBagIdStateChanged(state: BagIdState) { states += state }
        override fun onEbtBleDeviceStateChanged(ble: EbtBleDeviceState) { this.ble += ble }
        override fun onAnalyticsEvent(event: String, detail: String?) { events += event to detail }
    }

    private val listener = RecordingListener()

    /**
     * Runs an SDK call off the main thread, as an app's coroutine would, while the main looper runs
     * what the SDK hands to Dispatchers.Main.
     */
    private fun <T> sdk(block: suspend CoroutineScope.() -> T): T {
        val call = CoroutineScope(Dispatchers.IO).async(block = block)
        while (!call.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return runBlocking { call.await() }
    }

    private fun config(token: String = "host-a", baseUrl: String = backend.baseUrl, appKey: String = APP_KEY) =
        BagIdConfig(apiBaseUrl = baseUrl, sourceAppKey = appKey, tokenProvider = { token })

    private fun signIn(config: BagIdConfig = config()): InitResult {
        BagIdSdk.configure(RuntimeEnvironment.getApplication(), config)
        return sdk { BagIdSdk.initialize() }
    }

    private fun eventually(what: String, check: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (!check()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Before
    fun setUp() {
        BagIdSdk.clearSession()
        BagIdSdk.addHostListener(listener)
    }

    @After
    fun tearDown() {
        BagIdSdk.removeHostListener(listener)
        sdk { BagIdSdk.disconnectEbt() }
        StandInBleRadio.reset()
        BagIdSdk.clearSession()
    }

    @Test
    fun initializeThenClearSession() {
        assertEquals(InitResult.Authenticated, signIn())
        assertTrue(BagIdSdk.state.value.authenticated)
        assertNull(BagIdSdk.state.value.lastError)
        assertNotNull(BagIdSdkSession.clientCertificateChainDer)
        eventually("the authenticated state at the host listener") { listener.states.any { it.authenticated } }
        assertTrue(listener.events.any { it.first == "configure" })

        BagIdSdk.clearSession()
        assertFalse(BagIdSdk.state.value.authenticated)
        assertNull(BagIdSdkSession.accessToken)
        assertTrue(sdk { BagIdSdk.loadJourney(com.rennonia.sdk.models.LoadJourneyRequest.Bcbp(bcbp("CLR001"))) }.isFailure)
    }
}
