package com.rennonia.sdk.ui

import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.runBleOperation
import com.rennonia.sdk.ui.FlowTestBed.nametagBase64
import com.rennonia.sdk.ui.FlowTestBed.offMain
import com.rennonia.sdk.ui.FlowTestBed.payload
import com.rennonia.sdk.models.InitResult
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** `BagIdSdk.runBleOperation`: scan for the tag named in the payload, connect, run, disconnect. */
@RunWith(RobolectricTestRunner::class)
class HeadlessBleOperationTest {

    private fun run(op: String, payloadJson: String): JSONObject =
        JSONObject(offMain { BagIdSdk.runBleOperation(op, payloadJson) })

    private fun success(op: String, payloadJson: String): JSONObject {
        val result = run(op, payloadJson)
        assertEquals("$op: $result", "SUCCESS", result.getString("status"))
        // The tests pass "read_battery" in lower case and expect READ_BATTERY back, so operation
        // names match regardless of case.
        assertEquals(op.uppercase(), result.getString("operation"))
        return result.getJSONObject("data")
    }

    @After
    fun tearDown() = FlowTestBed.reset()

    @Test
    fun eachOperationRunsOnTheTag() {
        assertEquals(InitResult.Authenticated, FlowTestBed.signIn())
        val tag = FlowTestBed.tag()
        tag.battery = 57
        val p = payload(tag)
        assertEquals(57, success("read_battery", p).getInt("batteryLevel"))
        assertEquals("3.1.15", success("READ_FIRMWARE", p).getString("firmware"))
        // READ_RFID_TID reports the BLE identifier the tag was found under, which here is the
        // registered tag's identifier.
        assertEquals(tag.identifier, success("READ_RFID_TID", p).getString("resolvedBleDeviceId"))
        success("HIDE_TICKET", p)
        assertTrue(tag.ticketHidden)
        success("RESTORE_TICKET", p)
        assertFalse(tag.ticketHidden)
        assertTrue(success("SEND_NAMETAG", payload(tag, "\"imageBase64\":\"$nametagBase64\"")).getBoolean("success"))
        assertArrayEquals(FlowTestBed.nametagImage, tag.nametagImage)

        assertTrue(success("READ_HUBBLE_ID", p).getString("hubbleId").isNotEmpty())
        success("HUBBLE_SETUP", p)
        assertTrue(tag.hubbleProvisioned)

        // TRANSFER needs a journey with a bag on the backend, so one is loaded for PNR HDL001 and
        // its entries are added to the payload's data.
        val journey = FlowTestBed.journeyWithBag("HDL001")
        val transfer = success("TRANSFER", payload(tag, transferData(journey)))
        assertTrue(transfer.getBoolean("bleWriteSuccess"))
        assertNotNull(tag.ticket)

        // CLEAR reports the tag unlocked and removes the ticket that TRANSFER wrote.
        val clear = success("CLEAR", p)
        assertTrue(clear.getBoolean("unlocked"))
        assertEquals(null, tag.ticket)
    }

    @Test
    fun failureCodes() {
        FlowTestBed.signIn()
        val tag = FlowTestBed.tag()
        // Blank op gives INVALID_OPERATION; no uniqueDeviceId gives MISSING_DEVICE_ID; an id no
        // tag advertises gives DEVICE_NOT_FOUND; an unsupported op gives UNKNOWN_OPERATION;
        // SEND_NAMETAG without imageBase64 gives INVALID_PAYLOAD.
        assertEquals("INVALID_OPERATION", run(" ", payload(tag)).getString("code"))
        assertEquals("MISSING_DEVICE_ID", run("READ_BATTERY", "{}").getString("code"))
        assertEquals("DEVICE_NOT_FOUND", run("READ_BATTERY", """{"data":{"uniqueDeviceId":"FFFFFFFFFFFFFFFF"}}""").getString("code"))
        assertEquals("UNKNOWN_OPERATION", run("PAIR", payload(tag)).getString("code"))
        assertEquals("INVALID_PAYLOAD", run("SEND_NAMETAG", payload(tag)).getString("code"))
        // None of the failed calls leaves the tag connected.
        assertFalse(tag.isConnected)
    }
}
