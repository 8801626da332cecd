/*
 * Supplies fake BLE tags and canned operation results so the managed BLE flow can run without
 * hardware. isEmulator inspects Build properties, devices returns two fixed tags shaped by the
 * requested tag type, and completeOperation pauses before returning the JSON built by successJson
 * for the chosen tag.
 */
package com.rennonia.sdk.ui

import android.os.Build
import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.ui.atomic.AtomicTagType
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONObject

/** Mock BLE tags and operation results for running without real hardware. */
object ManagedBleSimulatorMock {

    /**
     * True when any Build field holds a known emulator marker; every match ignores case except the
     * "generic" fingerprint prefix.
     */
    fun isEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT
        val model = Build.MODEL
        val product = Build.PRODUCT
        val hardware = Build.HARDWARE
        return fingerprint.startsWith("generic") ||
            fingerprint.contains("emulator", ignoreCase = true) ||
            model.contains("Emulator", ignoreCase = true) ||
            model.contains("Android SDK", ignoreCase = true) ||
            product.contains("sdk", ignoreCase = true) ||
            product.contains("emulator", ignoreCase = true) ||
            hardware.contains("goldfish", ignoreCase = true) ||
            hardware.contains("ranchu", ignoreCase = true)
    }

    fun devices(tagType: AtomicTagType?): List<DiscoveredEbtBleDevice> {
        // Only AtomicTagType.OTHER gets the other-vendor identity; null and all other types fall
        // back to BagID.
        val identity = if (tagType == AtomicTagType.OTHER) {
            EbtTagIdentity.OtherVendor("BagTag Flex")
        } else {
            EbtTagIdentity.BagId(BagIdDeviceType.BAGID_2FM)
        }
        val typeName = if (tagType == AtomicTagType.OTHER) "BagTag Flex" else "BagID 2"
        // Both tags share identity and name, differing only in ids and signal; -42 is stronger
        // than -61, so the first reads as nearer.
        return listOf(
            DiscoveredEbtBleDevice(
                identity = identity,
                deviceId = "00000000-MOCK-4000-8000-BAGID0000001",
                signalStrength = -42,
                advertisedLocalName = typeName,
                advertisedUniqueId = "AABBCCDDEEFF0011",
            ),
            DiscoveredEbtBleDevice(
                identity = identity,
                deviceId = "00000000-MOCK-4000-8000-BAGID0000002",
                signalStrength = -61,
                advertisedLocalName = typeName,
                advertisedUniqueId = "AABBCCDDEEFF0022",
            ),
        )
    }

    /**
     * Trims and upper-cases with Locale.ROOT, so " pair " becomes "PAIR" on any device locale.
     */
    fun successJson(operation: String, device: DiscoveredEbtBleDevice): String =
        JSONObject()
            .put("status", "SUCCESS")
            .put("operation", operation.trim().uppercase(Locale.ROOT))
            .put(
                "data",
                JSONObject()
                    .put("mocked", true)
                    .put("deviceId", device.deviceId),
            )
            .toString()

    suspend fun completeOperation(operation: String, device: DiscoveredEbtBleDevice): String {
        // Suspends 1800 ms without blocking; cancellation during the wait throws and returns no
        // result.
        delay(1800)
        return successJson(operation, device)
    }
}
