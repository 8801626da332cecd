/*
 * Converts the JSON `data` object of a managed BLE flow into typed request models for the
 * transfer, clear, read-Hubble-ID, Hubble-network-setup and send-nametag operations. Every builder
 * takes the BLE device ID and unique device ID as separate arguments, and `resolveUniqueDeviceId`
 * picks the unique ID that callers pass in. Only the transfer builder reads nested structures,
 * through the private parsers that build a `Journey` or an `EbtTicket`. The checks written here
 * reject bad payloads by throwing `IllegalArgumentException`.
 */
package com.rennonia.sdk.ui

import com.rennonia.sdk.models.BaggageRecord
import com.rennonia.sdk.models.BaggageSlot
import com.rennonia.sdk.models.ClearTagRequest
import com.rennonia.sdk.models.FlightInfo
import com.rennonia.sdk.models.Journey
import com.rennonia.sdk.models.NAMETAG_IMAGE_BYTES
import com.rennonia.sdk.models.NAMETAG_IMAGE_HEADER_DEFAULT
import com.rennonia.sdk.models.Passenger
import com.rennonia.sdk.models.ReadHubbleIdRequest
import com.rennonia.sdk.models.SendNametagTagRequest
import com.rennonia.sdk.models.SetupHubbleNetworkRequest
import com.rennonia.sdk.models.TransferTagRequest
import com.rennonia.sdk.models.ticket.Baggage
import com.rennonia.sdk.models.ticket.EbtTicket
import com.rennonia.sdk.models.ticket.Passenger as TicketPassenger

import kotlin.io.encoding.Base64

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

fun buildTransferTagRequest(
    data: JsonObject,
    bleDeviceId: String,
    bleUniqueDeviceId: String
): TransferTagRequest {
    // `baggageId` and `journeyId` are read with `getInt`, while `recordLocator` and
    // `custodyProofSurname` use `optString` and may be absent.
    val baggageId = data.getInt("baggageId")
    val journeyId = data.getInt("journeyId")
    val recordLocator = data.optString("recordLocator")
    val custodyProofSurname = data.optString("custodyProofSurname")

    // Both representations are parsed when both are present, and both are passed on in the
    // request.
    val displayTicket = data.optJsonObject("displayTicket")?.let { parseEbtTicket(it) }
    val journeyFromData = data.optJsonObject("journey")?.let { parseJourney(it) }
    // Consent is the OR of two flags, each defaulting to false. For example, top-level `false`
    // with `displayTicket.airlineSharingConsent` `true` gives `true`, and a missing
    // `displayTicket` falls back to the top-level flag alone.
    val airlineSharingConsent =
        data.optBoolean("airlineSharingConsent", false) ||
            (data.optJsonObject("displayTicket")?.let { dt ->
                dt.optBoolean("airlineSharingConsent", false)
            } ?: false)

    // At least one of `journey` or `displayTicket` must be supplied, otherwise the request is
    // rejected before it is built.
    if (displayTicket == null && journeyFromData == null) {
        throw IllegalArgumentException(
            "TRANSFER payload requires \"journey\" or \"displayTicket\" in data."
        )
    }

    return TransferTagRequest(
        deviceId = bleDeviceId,
        uniqueDeviceId = bleUniqueDeviceId,
        baggageId = baggageId,
        journeyId = journeyId,
        recordLocator = recordLocator,
        custodyProofSurname = custodyProofSurname,
        displayTicket = displayTicket,
        journey = journeyFromData,
        airlineSharingConsent = airlineSharingConsent
    )
}

/**
 * The clear, read-ID and network-setup builders read nothing from `data`; their requests carry
 * only the two device identifiers.
 */
fun buildClearTagRequest(
    bleDeviceId: String,
    bleUniqueDeviceId: String
): ClearTagRequest = ClearTagRequest(
    deviceId = bleDeviceId,
    uniqueDeviceId = bleUniqueDeviceId
)

fun buildReadHubbleIdRequest(
    bleDeviceId: String,
    bleUniqueDeviceId: String
): ReadHubbleIdRequest = ReadHubbleIdRequest(
    deviceId = bleDeviceId,
    uniqueDeviceId = bleUniqueDeviceId
)

fun buildSetupHubbleNetworkRequest(
    bleDeviceId: String,
    bleUniqueDeviceId: String
): SetupHubbleNetworkRequest = SetupHubbleNetworkRequest(
    deviceId = bleDeviceId,
    uniqueDeviceId = bleUniqueDeviceId
)

fun buildSendNametagTagRequest(
    data: JsonObject,
    bleDeviceId: String,
    bleUniqueDeviceId: String
): SendNametagTagRequest {
    // A missing `imageBase64` key fails with an explicit message instead of a null image.
    val imageB64 = data.optString("imageBase64")
        ?: throw IllegalArgumentException("SEND_NAMETAG payload requires \"imageBase64\" in data.")
    // Any decode failure is rethrown as `IllegalArgumentException`, with the original as its
    // cause, so callers handle one exception type for every bad payload.
    val imageBytes = try {
        Base64.decode(imageB64)
    } catch (e: Throwable) {
        throw IllegalArgumentException("SEND_NAMETAG imageBase64 is not valid Base64.", e)
    }
    // The decoded image must be exactly `NAMETAG_IMAGE_BYTES` long; shorter and longer buffers are
    // both rejected.
    if (imageBytes.size != NAMETAG_IMAGE_BYTES) {
        throw IllegalArgumentException(
            "SEND_NAMETAG image must be 48000 bytes after Base64 decode" +
                " (got ${imageBytes.size})."
        )
    }
    // `nametagHeader` is optional and falls back to `NAMETAG_IMAGE_HEADER_DEFAULT`. If present, it
    // must be a JSON primitive, or `jsonPrimitive` throws.
    val header = data["nametagHeader"]?.jsonPrimitive?.content ?: NAMETAG_IMAGE_HEADER_DEFAULT
    return SendNametagTagRequest(
        deviceId = bleDeviceId,
        uniqueDeviceId = bleUniqueDeviceId,
        header = header,
        imageBytes = imageBytes
    )
}

/**
 * An explicit `uniqueDeviceId` in `data` wins and is used untrimmed. Otherwise the connected UUID
 * is trimmed, so `" abc "` becomes `"abc"`.
 */
fun resolveUniqueDeviceId(data: JsonObject, bleConnectedUuid: String): String =
    data.optString("uniqueDeviceId") ?: bleConnectedUuid.trim()

// ── Internal JSON parsing helpers ─────────────────────────────────────────────

private fun parseJourney(o: JsonObject): Journey = Journey(
    journeyId = o.getInt("journeyId"),
    recordLocator = o.optString("recordLocator"),
    passengers = parsePassengerList(o["passengers"]!!.jsonArray),
    flights = parseFlightList(o["flights"]!!.jsonArray),
    baggage = parseBaggageList(o.optJsonArray("baggage") ?: JsonArray(emptyList())),
    baggageSlots = parseBaggageSlots(o.optJsonArray("baggageSlots")),
    scheduledArrival = o.optString("scheduledArrival")
)

/**
 * Every passenger field is optional; only the list itself must exist, because `parseJourney` reads
 * `passengers` with `!!`.
 */
private fun parsePassengerList(arr: JsonArray): List<Passenger> =
    arr.toJsonObjectList().map { p ->
        Passenger(
            passengerId = p.optInt("passengerId"),
            surname = p.optString("surname"),
            givenName = p.optString("givenName"),
            title = p.optString("title")
        )
    }

/**
 * Flight number and both airports are mandatory. A missing key throws `NullPointerException`
 * through `!!`, and a non-primitive value throws from `jsonPrimitive`. Only `departureAt` may be
 * absent.
 */
private fun parseFlightList(arr: JsonArray): List<FlightInfo> =
    arr.toJsonObjectList().map { f ->
        FlightInfo(
            flightNumber = f["flightNumber"]!!.jsonPrimitive.content,
            departureAirport = f["departureAirport"]!!.jsonPrimitive.content,
            destinationAirport = f["destinationAirport"]!!.jsonPrimitive.content,
            departureAt = f.optString("departureAt")
        )
    }

/**
 * Each element goes through `parseBaggageRecord`, so list entries and slot entries produce records
 * of the same shape.
 */
private fun parseBaggageList(arr: JsonArray): List<BaggageRecord> =
    arr.toJsonObjectList().map { b -> parseBaggageRecord(b) }

private fun parseBaggageSlots(arr: JsonArray?): List<BaggageSlot> {
    // An absent or empty `baggageSlots` array yields an empty list without touching
    // `toJsonObjectList`.
    if (arr == null || arr.isEmpty()) return emptyList()
    // Each slot keeps its `apiSlotIndex` even when it has no `baggage` object, in which case the
    // slot's baggage is null.
    return arr.toJsonObjectList().map { s ->
        BaggageSlot(
            apiSlotIndex = s.getInt("apiSlotIndex"),
            baggage = s.optJsonObject("baggage")?.let { parseBaggageRecord(it) }
        )
    }
}

/**
 * Only `baggageId` is required; the tag number, airline, destination, license plate and readable
 * tag text may each be absent.
 */
private fun parseBaggageRecord(b: JsonObject): BaggageRecord = BaggageRecord(
    baggageId = b.getInt("baggageId"),
    baggageTagNumber = b.optString("baggageTagNumber"),
    airline = b.optString("airline"),
    destinationAirport = b.optString("destinationAirport"),
    licensePlate = b.optString("licensePlate"),
    bagTagHumanReadable = b.optString("bagTagHumanReadable")
)

/**
 * The ticket's `baggage` object is required through `requireJsonObject`, while `passenger` is
 * optional and becomes a null ticket passenger.
 */
private fun parseEbtTicket(o: JsonObject): EbtTicket {
    val baggageObj = o.requireJsonObject("baggage")
    val passengerObj = o.optJsonObject("passenger")

    // Ticket-level `baggageId` is read separately with `optInt`, while the nested
    // `baggage.baggageId` is required.
    return EbtTicket(
        recordLocator = o.optString("recordLocator"),
        classOfTravel = o.optString("classOfTravel"),
        destinationFlightNumber = o.optString("destinationFlightNumber"),
        scheduledArrival = o.optString("scheduledArrival"),
        destinationTz = o.optString("destinationTz"),
        destinationAirport = o.optString("destinationAirport"),
        destinationCity = o.optString("destinationCity"),
        firstTransferFlightNumber = o.optString("firstTransferFlightNumber"),
        firstTransferDate = o.optString("firstTransferDate"),
        firstTransferTz = o.optString("firstTransferTz"),
        firstTransferAirport = o.optString("firstTransferAirport"),
        secondTransferFlightNumber = o.optString("secondTransferFlightNumber"),
        secondTransferDate = o.optString("secondTransferDate"),
        secondTransferTz = o.optString("secondTransferTz"),
        secondTransferAirport = o.optString("secondTransferAirport"),
        departureAirport = o.optString("departureAirport"),
        passenger = passengerObj?.let {
            // `TicketPassenger` has no `passengerId`, unlike the journey `Passenger`, so only the
            // name fields are copied.
            TicketPassenger(
                surname = it.optString("surname"),
                givenName = it.optString("givenName"),
                title = it.optString("title")
            )
        },
        baggage = Baggage(
            baggageId = baggageObj.getInt("baggageId"),
            priority = baggageObj.optBoolean("priority", false),
            greenstrip = baggageObj.optBoolean("greenstrip", false),
            licenseplate = baggageObj.optString("licenseplate"),
            bagtagHumanReadable = baggageObj.optString("bagtagHumanReadable")
        ),
        baggageId = o.optInt("baggageId")
    )
}
