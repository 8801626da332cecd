package com.rennonia.sdk.ui

import com.rennonia.sdk.models.BaggageRecord
import com.rennonia.sdk.models.BaggageSlot
import com.rennonia.sdk.models.ClearTagRequest
import com.rennonia.sdk.models.FlightInfo
import com.rennonia.sdk.models.Journey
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

/**
 * Builds a TRANSFER request from the payload data. At least one of "journey" or "displayTicket"
 * must be present.
 */
fun buildTransferTagRequest(
    data: JsonObject,
    bleDeviceId: String,
    bleUniqueDeviceId: String
): TransferTagRequest {
    val baggageId = getInt(data, "baggageId")
    val journeyId = getInt(data, "journeyId")
    val recordLocator = optString(data, "recordLocator")
    val custodyProofSurname = optString(data, "custodyProofSurname")

    val displayTicket = optJsonObject(data, "displayTicket")?.let { parseEbtTicket(it) }
    val journeyFromData = optJsonObject(data, "journey")?.let { parseJourney(it) }
    // Consent is true if either the top-level flag or the flag inside displayTicket is true. A
    // missing flag counts as false.
    val airlineSharingConsent =
        optBoolean(data, "airlineSharingConsent", false) ||
            (optJsonObject(data, "displayTicket")?.let { dt ->
                optBoolean(dt, "airlineSharingConsent", false)
            } ?: false)

    // This check runs after both objects are parsed, so a malformed journey or displayTicket fails
    // inside its parser first. If both are present, both are forwarded.
    if (displayTicket == null && journeyFromData == null) {
        throw IllegalArgumentException(
            "TRANSFER payload requires \"journey\" or \"displayTicket\" in data."
        )
    }

    return TransferTagRequest(
        bleDeviceId = bleDeviceId,
        bleUniqueDeviceId = bleUniqueDeviceId,
        baggageId = baggageId,
        journeyId = journeyId,
        recordLocator = recordLocator,
        custodyProofSurname = custodyProofSurname,
        displayTicket = displayTicket,
        journey = journeyFromData,
        airlineSharingConsent = airlineSharingConsent
    )
}

fun buildClearTagRequest(
    bleDeviceId: String,
    bleUniqueDeviceId: String
): ClearTagRequest = ClearTagRequest(
    bleDeviceId = bleDeviceId,
    bleUniqueDeviceId = bleUniqueDeviceId
)

fun buildReadHubbleIdRequest(
    bleDeviceId: String,
    bleUniqueDeviceId: String
): ReadHubbleIdRequest = ReadHubbleIdRequest(
    bleDeviceId = bleDeviceId,
    bleUniqueDeviceId = bleUniqueDeviceId
)

fun buildSetupHubbleNetworkRequest(
    bleDeviceId: String,
    bleUniqueDeviceId: String
): SetupHubbleNetworkRequest = SetupHubbleNetworkRequest(
    bleDeviceId = bleDeviceId,
    bleUniqueDeviceId = bleUniqueDeviceId
)

fun buildSendNametagTagRequest(
    data: JsonObject,
    bleDeviceId: String,
    bleUniqueDeviceId: String
): SendNametagTagRequest {
    // A missing imageBase64 is rejected here, before any decoding is attempted.
    val imageB64 = optString(data, "imageBase64")
        ?: throw IllegalArgumentException("SEND_NAMETAG payload requires \"imageBase64\" in data.")
    // Any decode failure is rethrown as IllegalArgumentException with the original kept as its
    // cause, so callers handle one exception type for bad payloads.
    val imageBytes = try {
        Base64.decode(imageB64)
    } catch (e: Throwable) {
        throw IllegalArgumentException("SEND_NAMETAG imageBase64 is not valid Base64.", e)
    }
    // The size is checked only after decoding, so any input that does not decode to exactly 48000
    // bytes is rejected before a request is built, and the actual decoded size is reported.
    if (imageBytes.size != 48000) {
        throw IllegalArgumentException(
            "SEND_NAMETAG image must be 48000 bytes after Base64 decode" +
                " (got ${imageBytes.size})."
        )
    }
    // The payload's nametagHeader overrides the fixed default header.
    val header = data["nametagHeader"]?.jsonPrimitive?.content ?: "P5 240 400 16 "
    return SendNametagTagRequest(
        bleDeviceId = bleDeviceId,
        bleUniqueDeviceId = bleUniqueDeviceId,
        nametagHeader = header,
        imageBytes = imageBytes
    )
}

/**
 * An explicit uniqueDeviceId in the data takes precedence. Only the fallback BLE UUID is trimmed
 * here.
 */
fun resolveUniqueDeviceId(data: JsonObject, bleConnectedUuid: String): String =
    optString(data, "uniqueDeviceId") ?: bleConnectedUuid.trim()

// ── Internal JSON parsing helpers ─────────────────────────────────────────────

private fun parseJourney(o: JsonObject): Journey = Journey(
    journeyId = getInt(o, "journeyId"),
    recordLocator = optString(o, "recordLocator"),
    passengers = parsePassengerList(o["passengers"]!!.jsonArray),
    flights = parseFlightList(o["flights"]!!.jsonArray),
    baggage = parseBaggageList(optJsonArray(o, "baggage") ?: JsonArray(emptyList())),
    baggageSlots = parseBaggageSlots(optJsonArray(o, "baggageSlots")),
    scheduledArrival = optString(o, "scheduledArrival")
)

private fun parsePassengerList(arr: JsonArray): List<Passenger> =
    arr.toJsonObjectList().map { p ->
        Passenger(
            passengerId = optInt(p, "passengerId"),
            surname = optString(p, "surname"),
            givenName = optString(p, "givenName"),
            title = optString(p, "title")
        )
    }

private fun parseFlightList(arr: JsonArray): List<FlightInfo> =
    arr.toJsonObjectList().map { f ->
        FlightInfo(
            flightNumber = f["flightNumber"]!!.jsonPrimitive.content,
            departureAirport = f["departureAirport"]!!.jsonPrimitive.content,
            destinationAirport = f["destinationAirport"]!!.jsonPrimitive.content,
            departureAt = optString(f, "departureAt")
        )
    }

private fun parseBaggageList(arr: JsonArray): List<BaggageRecord> =
    arr.toJsonObjectList().map { b -> parseBaggageRecord(b) }

private fun parseBaggageSlots(arr: JsonArray?): List<BaggageSlot> {
    // A missing or empty slot array yields an empty list. A slot without a "baggage" object keeps
    // a null baggage.
    if (arr == null || arr.isEmpty()) return emptyList()
    return arr.toJsonObjectList().map { s ->
        BaggageSlot(
            apiSlotIndex = getInt(s, "apiSlotIndex"),
            baggage = optJsonObject(s, "baggage")?.let { parseBaggageRecord(it) }
        )
    }
}

private fun parseBaggageRecord(b: JsonObject): BaggageRecord = BaggageRecord(
    baggageId = getInt(b, "baggageId"),
    baggageTagNumber = optString(b, "baggageTagNumber"),
    airline = optString(b, "airline"),
    destinationAirport = optString(b, "destinationAirport"),
    licensePlate = optString(b, "licensePlate"),
    bagTagHumanReadable = optString(b, "bagTagHumanReadable")
)

private fun parseEbtTicket(o: JsonObject): EbtTicket {
    // The ticket's "baggage" object is required, and its baggageId is read from inside it.
    // "passenger" is optional, and the ticket passenger is null when it is absent.
    val baggageObj = requireJsonObject(o, "baggage")
    val passengerObj = optJsonObject(o, "passenger")

    // The top-level baggageId on the ticket is optional and is separate from the required
    // baggage.baggageId.
    return EbtTicket(
        recordLocator = optString(o, "recordLocator"),
        classOfTravel = optString(o, "classOfTravel"),
        destinationFlightNumber = optString(o, "destinationFlightNumber"),
        scheduledArrival = optString(o, "scheduledArrival"),
        destinationTz = optString(o, "destinationTz"),
        destinationAirport = optString(o, "destinationAirport"),
        destinationCity = optString(o, "destinationCity"),
        firstTransferFlightNumber = optString(o, "firstTransferFlightNumber"),
        firstTransferDate = optString(o, "firstTransferDate"),
        firstTransferTz = optString(o, "firstTransferTz"),
        firstTransferAirport = optString(o, "firstTransferAirport"),
        secondTransferFlightNumber = optString(o, "secondTransferFlightNumber"),
        secondTransferDate = optString(o, "secondTransferDate"),
        secondTransferTz = optString(o, "secondTransferTz"),
        secondTransferAirport = optString(o, "secondTransferAirport"),
        departureAirport = optString(o, "departureAirport"),
        passenger = passengerObj?.let {
            TicketPassenger(
                surname = optString(it, "surname"),
                givenName = optString(it, "givenName"),
                title = optString(it, "title")
            )
        },
        baggage = Baggage(
            baggageId = getInt(baggageObj, "baggageId"),
            priority = optBoolean(baggageObj, "priority", false),
            greenstrip = optBoolean(baggageObj, "greenstrip", false),
            licenseplate = optString(baggageObj, "licenseplate"),
            bagtagHumanReadable = optString(baggageObj, "bagtagHumanReadable")
        ),
        baggageId = optInt(o, "baggageId")
    )
}
