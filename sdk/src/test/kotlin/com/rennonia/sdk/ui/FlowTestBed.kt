package com.rennonia.sdk.ui

import android.os.Looper
import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.configure
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.InitResult
import com.rennonia.standin.ble.StandInBagIdV20Tag
import com.rennonia.standin.ble.StandInBagIdV21Tag
import com.rennonia.standin.ble.StandInBleRadio
import com.rennonia.stubs.backend.BackendStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/** The backend stand-in on loopback and stand-in tags, shared by the flow and facade tests. */
object FlowTestBed {
    const val APP_KEY = "flow-test-app"
    val backend: BackendStandIn by lazy { BackendStandIn(APP_KEY, port = 0).start() }

    /** An IATA BCBP for [surname]/JANE MS, PNR [pnr], KL641 AMS→JFK. */
    fun bcbp(pnr: String, surname: String = "DOE") = "M1" + "$surname/JANE MS".padEnd(20) + "E" + pnr.padEnd(7) +
        "AMSJFKKL 0641 123Y012A0001 100"

    private var tagCount = 0

    /** Registers a v2.1 tag trusting the backend's CA, with an RFID TID; its FICR is unique per call. */
    fun tag(): StandInBagIdV21Tag {
        tagCount++
        val ficr = "00000000000000%02X".format(tagCount)
        return StandInBleRadio.register(
            StandInBagIdV21Tag(
                identifier = "CC:00:00:00:00:%02X".format(tagCount),
                ficrId = ficr,
                trustedCa = backend.tokenSigningCertificate,
                rfidTid = byteArrayOf(0xE2.toByte(), 0x80.toByte(), 0x11, 0x70, 0x20, 0x00, 0x02, 0x0A, 0x3B, 0x4C, 0x5D, tagCount.toByte()),
                hubbleDeviceId = ByteArray(16) { (it + tagCount).toByte() },
            ),
        ) as StandInBagIdV21Tag
    }

    /** Registers a v2.0 tag (no SEC handshake); its FICR is unique per call. */
    fun v20Tag(): StandInBagIdV20Tag {
        tagCount++
        return StandInBleRadio.register(
            StandInBagIdV20Tag(identifier = "DD:00:00:00:00:%02X".format(tagCount), ficrId = "00000000000000%02X".format(tagCount)),
        ) as StandInBagIdV20Tag
    }

    /** The payload that names [tag] by its GUID (for the backend) and advertised FICR (to find it), plus [data] entries. */
    fun payload(tag: StandInBagIdV21Tag, data: String = ""): String =
        """{"data":{"uniqueDeviceId":"${tag.guid}","advertisedUniqueId":"${tag.ficrId}"${if (data.isEmpty()) "" else ",$data"}}}"""

    val nametagImage: ByteArray = ByteArray(48_000) { (it % 7).toByte() }
    val nametagBase64: String = Base64.getEncoder().encodeToString(nametagImage)

    /** Runs [block] off the main thread, as an app's worker would, while the main looper runs. */
    fun <T> offMain(block: suspend CoroutineScope.() -> T): T {
        val call = CoroutineScope(Dispatchers.IO).async(block = block)
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        } while (!call.isCompleted)
        return runBlocking { call.await() }
    }

    fun signIn(token: String = "host-a"): InitResult {
        BagIdSdk.configure(
            RuntimeEnvironment.getApplication(),
            BagIdConfig(apiBaseUrl = backend.baseUrl, sourceAppKey = APP_KEY, tokenProvider = { token }),
        )
        return offMain { BagIdSdk.initialize() }
    }

    fun reset() {
        offMain { BagIdSdk.disconnectEbt() }
        StandInBleRadio.reset()
        BagIdSdk.clearSession()
        // A cancelled scan releases its session once its coroutine has finished on the main looper.
        offMain {
            withTimeout(5_000) {
                while (withTimeoutOrNull(200) { BagIdSdk.scanForEbtTags().first() } is BagIdScanEvent.ScanError) delay(50)
            }
        }
    }
}
