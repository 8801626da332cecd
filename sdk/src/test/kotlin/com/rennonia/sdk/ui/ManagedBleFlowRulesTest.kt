/*
 * Checks the rules the managed BLE flow runs on, with no device or activity involved: how the
 * payload envelope is parsed, how transfer and nametag requests are built from its data object,
 * how a discovered device is matched to a GUID through its advertised FICR, and what the result
 * JSON strings look like. Each test calls the top-level functions or the ManagedBleFlowRunner
 * helpers directly and asserts on what they return, so no test depends on another or on shared
 * state. The Robolectric runner supplies a working org.json, which the result-shape test uses to
 * read the returned strings back.
 */
package com.rennonia.sdk.ui

import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.managedFlowInitUnavailableResultJson
import com.rennonia.sdk.models.DeviceInfo
import com.rennonia.sdk.models.SetupHubbleNetworkResult
import com.rennonia.sdk.models.UnavailableReason
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

/** The rules the managed flow rests on: payload parsing, FICR matching and the result JSON shapes. */
@RunWith(RobolectricTestRunner::class)
class ManagedBleFlowRulesTest {

    /**
     * Turns a JSON literal into the kotlinx JsonObject that the request builders take; it throws
     * if the text is not a JSON object, so every literal passed here is an object.
     */
    private fun data(json: String): JsonObject = Json.parseToJsonElement(json).jsonObject

    @Test
    fun payloadEnvelopeDefaultsAndSelection() {
        // Text that does not parse gives the defaults instead of an exception: schema version 1,
        // no selection, an empty data object and an auto-select timeout of 12,000 ms.
        val empty = parseManagedFlowPayload("not json")
        assertEquals(1, empty.schemaVersion)
        assertNull(empty.selection)
        assertTrue(empty.data.isEmpty())
        assertEquals(12_000L, empty.autoSelectTimeoutMs())
        // JSON null, or a value of the wrong shape, falls back like a missing field.
        val nulls = parseManagedFlowPayload("""{"schemaVersion":null,"selection":null,"data":[1]}""")
        // Comparing the whole envelope checks that the null schemaVersion becomes 1 and that the
        // array under data becomes an empty object.
        assertEquals(ManagedFlowEnvelope(1, null, JsonObject(emptyMap())), nulls)
        val noTimeout = parseManagedFlowPayload("""{"selection":{"deviceId":"AA:01","autoSelectTimeoutMs":null}}""")
        // A selection whose timeout is null keeps its device id and takes the same 12,000 ms
        // default.
        assertEquals(12_000L, noTimeout.selection!!.autoSelectTimeoutMs)

        // A blank deviceId drops the whole selection, so the flow behaves as if no device was
        // preselected.
        assertNull(parseManagedFlowPayload("""{"selection":{"deviceId":"  "}}""").selection)
        // The deviceId is trimmed, and the requested 500 ms timeout comes back raised to 3,000 ms.
        val selected = parseManagedFlowPayload("""{"schemaVersion":2,"selection":{"deviceId":" AA:01 ","autoSelectTimeoutMs":500}}""")
        assertEquals(ManagedFlowEnvelope.DeviceSelection("AA:01", 3_000L), selected.selection)
        assertEquals(2, selected.schemaVersion)

        // The FICR comes from advertisedUniqueId, else from a uniqueDeviceId that normalizes.
        val byGuid = parseManagedFlowPayload("""{"data":{"uniqueDeviceId":"01:23:45:67:89:ab:cd:ef","autoSelectTimeoutMs":"7000"}}""")
        // Colons are stripped and the hex is uppercased, so "01:23:45:67:89:ab:cd:ef" becomes
        // "0123456789ABCDEF".
        assertEquals("0123456789ABCDEF", byGuid.advertisedUniqueId())
        // With no selection the timeout is read from data, and the string "7000" is accepted as
        // 7,000 ms.
        assertEquals(7_000L, byGuid.autoSelectTimeoutMs())
        val byAdvert = parseManagedFlowPayload("""{"data":{"uniqueDeviceId":"backend-guid","advertisedUniqueId":"fedcba9876543210"}}""")
        // targetGuid returns uniqueDeviceId as given even when it is not hex, while the FICR comes
        // from the explicit advertisedUniqueId and is uppercased.
        assertEquals("backend-guid", byAdvert.targetGuid())
        assertEquals("FEDCBA9876543210", byAdvert.advertisedUniqueId())
    }

    @Test
    fun requestBuildersReadThePayloadAndRejectBadInput() {
        // The BLE id and unique id are passed apart from the data object and land on the request
        // unchanged.
        val transfer = buildTransferTagRequest(
            data(
                """{"baggageId":7,"journeyId":3,"recordLocator":" ABC123 ","displayTicket":{"airlineSharingConsent":true,
                   "destinationAirport":"JFK","baggage":{"baggageId":7,"priority":true,"licenseplate":"KL 123456"}}}""",
            ),
            bleDeviceId = "AA:01",
            bleUniqueDeviceId = "guid-1",
        )
        assertEquals("AA:01", transfer.deviceId)
        assertEquals("guid-1", transfer.uniqueDeviceId)
        // The record locator is trimmed.
        assertEquals("ABC123", transfer.recordLocator)
        // The consent flag is read from inside displayTicket and appears as a top-level field of
        // the request.
        assertTrue(transfer.airlineSharingConsent)
        assertEquals("JFK", transfer.displayTicket!!.destinationAirport)
        assertTrue(transfer.displayTicket!!.baggage.priority)
        // A data object without a displayTicket is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            buildTransferTagRequest(data("""{"baggageId":7,"journeyId":3}"""), "AA:01", "guid-1")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A data object without a baggageId is rejected as well, even though a journey object
            // is present.
            buildTransferTagRequest(data("""{"journeyId":3,"journey":{}}"""), "AA:01", "guid-1")
        }

        // 48,000 bytes, each of value 1, base64-encoded as the nametag image.
        val image = Base64.getEncoder().encodeToString(ByteArray(48_000) { 1 })
        val nametag = buildSendNametagTagRequest(data("""{"imageBase64":"$image"}"""), "AA:01", "guid-1")
        // With no nametagHeader the default header is used, trailing space included, and the
        // decoded image keeps all 48,000 bytes.
        assertEquals("P5 240 400 16 ", nametag.header)
        assertEquals(48_000, nametag.imageBytes.size)
        // An explicit nametagHeader replaces the default.
        assertEquals("H1", buildSendNametagTagRequest(data("""{"imageBase64":"$image","nametagHeader":"H1"}"""), "a", "b").header)
        val short = Base64.getEncoder().encodeToString(ByteArray(10))
        // A missing image, text that is not base64, and an image that decodes to only 10 bytes
        // each throw IllegalArgumentException.
        listOf("{}", """{"imageBase64":"%%%"}""", """{"imageBase64":"$short"}""").forEach { bad ->
            assertThrows(IllegalArgumentException::class.java) { buildSendNametagTagRequest(data(bad), "a", "b") }
        }

        // A uniqueDeviceId in the data wins over the BLE id.
        assertEquals("guid-9", resolveUniqueDeviceId(data("""{"uniqueDeviceId":"guid-9"}"""), " ble-uuid "))
        // Without one, the BLE id is used, trimmed.
        assertEquals("ble-uuid", resolveUniqueDeviceId(data("{}"), " ble-uuid "))
    }

    @Test
    fun guidFicrMatchingAcceptsByteOrderVariantsOnly() = runBlocking {
        // Builds a BagID 2FM discovery with RSSI -50 and the given advertised FICR, or none.
        fun device(id: String, ficr: String?) =
            DiscoveredEbtBleDevice(EbtTagIdentity.BagId(BagIdDeviceType.BAGID_2FM), id, -50, advertisedUniqueId = ficr)
        val plain = device("AA:01", "0011223344556677")
        val reversed = device("AA:02", "7766554433221100")
        val other = device("AA:03", "1111111111111111")
        // A colon-separated GUID matches the same eight bytes advertised in plain order, and the
        // device listed before it that does not match is passed over.
        assertEquals(plain, ManagedBleFlowRunner.findDeviceByGuidAmong(listOf(other, plain), "00:11:22:33:44:55:66:77"))
        // A GUID also matches a device that advertises its eight bytes in reverse order.
        assertEquals(reversed, ManagedBleFlowRunner.findDeviceByGuidAmong(listOf(other, reversed), "0011223344556677"))
        // When no candidate matches in either byte order, the result is null.
        assertNull(ManagedBleFlowRunner.findDeviceByGuidAmong(listOf(other), "0011223344556677"))
        // A GUID that does not normalize to a FICR matches nothing, even a device that would
        // otherwise match.
        assertNull(ManagedBleFlowRunner.findDeviceByGuidAmong(listOf(plain), "not-a-ficr"))
        // Device ids are compared after trimming and without regard to case; a null id never
        // matches.
        assertTrue(deviceIdsMatch(" aa:01 ", "AA:01"))
        assertFalse(deviceIdsMatch(null, "AA:01"))
    }

    @Test
    fun resultJsonShapes() {
        // A blank reason is left out of the failure JSON, and the detail is trimmed.
        val failure = JSONObject(managedFlowFailureJson("CONNECT_FAILED", "no link", reason = " ", detail = " d "))
        assertEquals("FAILURE", failure.getString("status"))
        assertFalse(failure.has("reason"))
        assertEquals("d", failure.getString("detail"))

        // The enum name is used for the reason, and the message joins the reason's text to the
        // trimmed detail with an em dash.
        val unavailable = JSONObject(managedFlowInitUnavailableResultJson(UnavailableReason.NETWORK_ERROR, " timeout "))
        assertEquals("INIT_UNAVAILABLE", unavailable.getString("code"))
        assertEquals("NETWORK_ERROR", unavailable.getString("reason"))
        assertEquals("Could not reach the BagID API. — timeout", unavailable.getString("message"))

        val device = DeviceInfo("AA:01", serialNumber = null, batteryLevel = 50, firmwareVersion = "2.1.0")
        // The result with flags true and false and Hubble id "hb-1" gives the REPAIR completion
        // code; the device's null serial number is left out of its JSON.
        val complete = JSONObject(managedFlowSuccessHubbleSetupJson(SetupHubbleNetworkResult(true, false, "hb-1", device), "AA:01"))
        assertEquals("HUBBLE_SETUP_COMPLETE_REPAIR", complete.getString("code"))
        assertEquals("hb-1", complete.getJSONObject("data").getString("hubbleDeviceId"))
        assertFalse(complete.getJSONObject("data").getJSONObject("device").has("serialNumber"))
        // The result with flags false and true has no code, and with a null Hubble id there is no
        // hubbleDeviceId key.
        val pending = JSONObject(managedFlowSuccessHubbleSetupJson(SetupHubbleNetworkResult(false, true, null, device), "AA:01"))
        assertFalse(pending.has("code"))
        assertFalse(pending.getJSONObject("data").has("hubbleDeviceId"))

        // The simulator's success JSON trims the operation and uppercases it, and marks its data
        // as mocked.
        val mocked = JSONObject(ManagedBleSimulatorMock.successJson(" pair ", ManagedBleSimulatorMock.devices(null).first()))
        assertEquals("PAIR", mocked.getString("operation"))
        assertTrue(mocked.getJSONObject("data").getBoolean("mocked"))
    }
}
