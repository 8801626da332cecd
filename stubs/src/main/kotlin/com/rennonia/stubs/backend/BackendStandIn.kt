// Stand-in for the bag-tag REST backend: an HTTP server on the loopback address (JDK
// com.sun.net.httpserver) serving every endpoint the SDK's API client names, with in-memory state.
// Sign-in is a plain stand-in (any non-blank federated token signs in); everything after it is
// real work: HS256 access tokens with `exp`, refresh, BCBP parsing, baggage tags, devices,
// EBT locks and custody proof, signed authorization tokens, Hubble provisioning, X.509 client
// certificates.
package com.rennonia.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The backend on 127.0.0.1. [port] comes from the system property [PORT_PROPERTY] unless given;
 * 0 means any free port. Requests must carry [sourceAppKey] in `X-Source-App-Key`.
 */
class BackendStandIn(
    private val sourceAppKey: String,
    port: Int = System.getProperty(PORT_PROPERTY)?.toIntOrNull() ?: 0,
) : AutoCloseable {

    /** Lifetime of issued access tokens. */
    @Volatile var accessTokenTtlSeconds: Long = 900

    /** Lifetime of EBT authorization tokens. */
    @Volatile var authorizationTokenTtlSeconds: Long = 120

    /** Baggage pieces each journey allows (its number of slots). */
    @Volatile var baggageAllowancePieces: Int = 2

    private val credentials = Credentials()

    /** The CA that ends every client certificate chain and signs EBT authorization tokens. */
    val tokenSigningCertificate: X509Certificate get() = credentials.caCertificate

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String
        get() = "http://" + server.address.address.hostAddress.let { if (':' in it) "[$it]" else it } + ":" + server.address.port + "/"

    private class RefreshEntry(val subject: String, val expiresAt: Instant)
    private class Baggage(val id: Int, val licensePlate: String, val humanReadable: String, var deviceId: Int? = null)
    private class Journey(
        val id: Int,
        val recordLocator: String,
        val passenger: JsonObject,
        val surname: String,
        val flights: List<JsonObject>,
        val carrier: String,
        val departureAirport: String,
        val destinationAirport: String,
        val departure: Instant?,
        val allowance: Int,
        val slots: MutableMap<Int, Baggage> = sortedMapOf(),
    )
    private class Attachment(val journeyId: Int, val baggageId: Int, val ownerSubject: String)
    private class Hubble(val deviceId: String, val masterKey: ByteArray, var provisioned: Boolean = false)

    private val refreshTokens = mutableMapOf<String, RefreshEntry>()
    private val nonces = mutableMapOf<String, Instant>()
    private val b2bAccounts = mutableMapOf<String, String>()
    private val journeys = mutableMapOf<Int, Journey>()
    private val journeysBySubject = mutableMapOf<String, MutableSet<Int>>()
    private val devices = mutableMapOf<String, JsonObject>()
    private val deviceNumbers = mutableMapOf<String, Int>()
    private val attachments = mutableMapOf<String, Attachment>()
    private val custodyProofs = mutableSetOf<Pair<String, String>>()
    private val hubble = mutableMapOf<String, Hubble>()
    private var nextId = 1000

    private class ApiError(val status: Int, override val message: String, val code: String, val errors: List<String> = emptyList()) : Exception(message)
    private class Reply(val status: Int, val body: JsonElement? = null)
    private class Call(val subject: String?, val body: JsonObject?, val path: MatchResult)
    private class Route(val method: String, val path: Regex, val bearer: Boolean, val handle: (Call) -> Reply)

    private val routes = listOf(
        Route("POST", Regex("/v2/auth/federated/sessions"), false) { federated(it) },
        Route("POST", Regex("/v2/auth/refresh/sessions"), false) { refresh(it) },
        Route("POST", Regex("/v2/auth/attestation/sessions"), false) { attested(it, "attestation") },
        Route("POST", Regex("/v2/auth/guest/sessions"), false) { attested(it, "guest") },
        Route("POST", Regex("/v2/auth/b2b-secret/sessions"), false) { b2b(it) },
        Route("POST", Regex("/v2/auth/nonces"), false) { nonce() },
        Route("POST", Regex("/v2/auth/device-client-certificates"), true) { certificate(it) },
        Route("POST", Regex("/v2/journeys/from-bcbp"), true) { fromBcbp(it) },
        Route("POST", Regex("/v2/journeys/from-airline-payload"), true) { fromAirlinePayload(it) },
        Route("POST", Regex("/v2/journeys/(\\d+)/baggage-tags"), true) { baggageTag(it) },
        Route("POST", Regex("/v2/journeys/(\\d+)/airline-baggages"), true) { airlineBaggage(it) },
        Route("PUT", Regex("/v2/devices/status"), true) { deviceStatus(it) },
        Route("POST", Regex("/v2/device-attachments"), true) { attach(it) },
        Route("POST", Regex("/v2/devices/([^/]+)/hubble-provision"), true) { hubbleProvision(it) },
        Route("POST", Regex("/v2/ebt-lookups"), true) { lookup(it) },
        Route("POST", Regex("/v2/ebt-custody-proofs"), true) { custodyProof(it) },
        Route("POST", Regex("/v2/ebt-authorizations"), true) { authorize(it) },
        Route("POST", Regex("/v2/ebt-unlocks"), true) { unlock(it) },
    )

    fun start(): BackendStandIn = apply {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Lets [username] sign in with [password] at the B2B-secret session endpoint. */
    fun addB2bAccount(username: String, password: String) = synchronized(this) { b2bAccounts[username] = password }

    /** The device as last reported (status sync or attachment), by uniqueID, guid or MAC. */
    fun device(id: String): JsonObject? = synchronized(this) { devices[id.uppercase()] }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path
            val candidates = routes.filter { it.path.matches(path) }
            val route = candidates.firstOrNull { it.method == exchange.requestMethod }
                ?: throw if (candidates.isEmpty()) ApiError(404, "No such endpoint: $path", "NOT_FOUND")
                else ApiError(405, "Method not allowed", "METHOD_NOT_ALLOWED")
            if (exchange.requestHeaders.getFirst("X-Source-App-Key") != sourceAppKey) {
                throw ApiError(401, "Unknown source app key", "INVALID_APP_KEY")
            }
            val subject = if (!route.bearer) null else {
                val auth = exchange.requestHeaders.getFirst("Authorization")
                auth?.takeIf { it.startsWith("Bearer ") }
                    ?.let { credentials.verifyAccessToken(it.removePrefix("Bearer "), now().epochSecond) }
                    ?: throw ApiError(401, "Missing, invalid or expired access token", "UNAUTHORIZED")
            }
            val text = exchange.requestBody.readBytes().decodeToString().trim()
            val body = if (text.isEmpty() || text == "null") null else {
                runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { throw ApiError(400, "Body is not a JSON object", "BAD_REQUEST") }
            }
            synchronized(this) { route.handle(Call(subject, body, route.path.matchEntire(path)!!)) }
        } catch (e: ApiError) {
            Reply(e.status, buildJsonObject {
                put("message", e.message)
                if (e.errors.isNotEmpty()) put("errors", JsonArray(e.errors.map { JsonPrimitive(it) }))
                put("errorCode", e.code)
            })
        } catch (e: Exception) {
            Reply(500, buildJsonObject { put("message", e.toString()); put("errorCode", "INTERNAL") })
        }
        val bytes = reply.body?.toString()?.toByteArray()
        if (bytes == null) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun now() = Instant.now()

    private fun JsonObject?.string(key: String): String? = (this?.get(key) as? JsonPrimitive)?.contentOrNull

    private fun JsonObject?.required(key: String): String =
        string(key)?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "Invalid request", "VALIDATION_ERROR", listOf("$key is required"))

    private fun hash(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }.take(16)

    // ---- sessions ----

    private fun session(subject: String): Reply {
        val refresh = credentials.randomToken()
        refreshTokens[refresh] = RefreshEntry(subject, now().plusSeconds(30L * 24 * 3600))
        return Reply(200, buildJsonObject {
            put("accessToken", credentials.accessToken(subject, now().epochSecond, accessTokenTtlSeconds))
            put("refreshToken", refresh)
        })
    }

    private fun federated(call: Call): Reply {
        val token = call.body.string("token")?.trim()
        if (token.isNullOrEmpty()) throw ApiError(401, "Federated token rejected", "FEDERATION_REJECTED")
        return session("federated:" + hash(token))
    }

    private fun refresh(call: Call): Reply {
        val token = call.body.required("refreshToken")
        val entry = refreshTokens.remove(token)
        if (entry == null || entry.expiresAt.isBefore(now())) throw ApiError(401, "Unknown or expired refresh token", "INVALID_REFRESH_TOKEN")
        return session(entry.subject)
    }

    private fun attested(call: Call, kind: String): Reply {
        val nonce = call.body.required("nonce")
        val attestation = call.body.required("attestationObject")
        val expires = nonces.remove(nonce)
        if (expires == null || expires.isBefore(now())) throw ApiError(401, "Unknown or expired nonce", "INVALID_NONCE")
        return session(if (kind == "guest") "guest:" + credentials.randomToken().take(16) else "attestation:" + hash(attestation))
    }

    private fun b2b(call: Call): Reply {
        val username = call.body.required("username")
        if (b2bAccounts[username] != call.body.string("password")) throw ApiError(401, "Wrong username or password", "B2B_REJECTED")
        return session("b2b:$username")
    }

    private fun nonce(): Reply {
        val ttl = 300L
        val nonce = credentials.randomBytes(32).joinToString("") { "%02x".format(it) }
        val expires = now().plusSeconds(ttl)
        nonces[nonce] = expires
        return Reply(200, buildJsonObject {
            put("nonce", nonce)
            put("expiresAt", expires.toString())
            put("ttlSeconds", ttl)
        })
    }

    private fun certificate(call: Call): Reply = Reply(200, buildJsonObject {
        put("certificateChain", Base64.getEncoder().encodeToString(credentials.clientCertificateChain(call.subject!!)))
    })

    // ---- journeys ----

    private fun journeyJson(j: Journey) = buildJsonObject {
        put("journeyId", j.id)
        put("recordLocator", j.recordLocator)
        put("passenger", j.passenger)
        put("flights", JsonArray(j.flights))
        put("carrier", j.carrier)
        put("departureAirport", j.departureAirport)
        put("destinationAirport", j.destinationAirport)
        j.departure?.let { put("scheduledDeparture", it.toString()) }
        put("passengerName", listOfNotNull(j.passenger.string("givenName"), j.surname).joinToString(" "))
        put("totalAllowance", j.allowance)
        put("baggageAllowanceUnit", "PC")
        put("ticketOpenForBagtag", j.slots.size < j.allowance)
        put("baggageSlots", buildJsonArray {
            (1..maxOf(j.allowance, j.slots.keys.maxOrNull() ?: 0)).forEach { index ->
                add(buildJsonObject {
                    put("index", index)
                    j.slots[index]?.let { b ->
                        put("baggage", buildJsonObject {
                            put("baggageId", b.id)
                            put("licenseplate", b.licensePlate)
                            put("bagtagHumanReadable", b.humanReadable)
                            b.deviceId?.let { put("deviceId", it) }
                        })
                    }
                })
            }
        })
    }

    /** The journey of [recordLocator] and [surname], made once and shared by everyone who loads it. */
    private fun journeyFor(subject: String, recordLocator: String, surname: String, make: (Int) -> Journey): Journey {
        val j = journeys.values.firstOrNull { it.recordLocator == recordLocator && it.surname == surname }
            ?: make(nextId++).also { journeys[it.id] = it }
        journeysBySubject.getOrPut(subject) { mutableSetOf() } += j.id
        return j
    }

    private fun fromBcbp(call: Call): Reply {
        val pass = Bcbp.parse(call.body.required("scanData"))
            ?: throw ApiError(400, "The boarding pass could not be read", "BCBP_INVALID", listOf("scanData: not an IATA BCBP 'M' barcode"))
        val first = pass.legs.first()
        val titles = setOf("MR", "MRS", "MS", "MISS", "MSTR", "DR")
        val givenWords = pass.givenName.split(' ').filter { it.isNotEmpty() }
        val title = givenWords.lastOrNull()?.takeIf { givenWords.size > 1 && it in titles }
        val given = (if (title != null) givenWords.dropLast(1) else givenWords).joinToString(" ")
        return Reply(200, journeyJson(journeyFor(call.subject!!, first.recordLocator, pass.surname.uppercase()) { id ->
            Journey(
                id = id,
                recordLocator = first.recordLocator,
                passenger = buildJsonObject {
                    put("passengerId", id * 10 + 1)
                    put("surname", pass.surname)
                    put("givenName", given)
                    title?.let { put("title", it) }
                },
                surname = pass.surname.uppercase(),
                flights = pass.legs.mapIndexed { i, leg ->
                    buildJsonObject {
                        put("flightId", leg.carrier + leg.flightNumber)
                        put("sequence", i + 1)
                        put("scheduledDepartureTime", Bcbp.departure(leg).toString())
                        put("departureAirport", leg.from)
                        put("destinationAirport", leg.to)
                        put("classOfTravel", leg.compartment)
                    }
                },
                carrier = first.carrier,
                departureAirport = first.from,
                destinationAirport = pass.legs.last().to,
                departure = Bcbp.departure(first),
                allowance = baggageAllowancePieces,
            )
        }))
    }

    private fun fromAirlinePayload(call: Call): Reply {
        val passengers = (call.body?.get("passengers") as? JsonArray)?.takeIf { it.isNotEmpty() }
            ?: throw ApiError(400, "passengers is required", "VALIDATION_ERROR")
        return Reply(200, JsonArray(passengers.map { element ->
            val p = element.jsonObject
            val pnr = p.required("pnr")
            val surname = p.required("surname").uppercase()
            val flights = (p["flights"] as? JsonArray)?.map { it.jsonObject }?.takeIf { it.isNotEmpty() }
                ?: throw ApiError(400, "flights is required", "VALIDATION_ERROR")
            val journey = journeyFor(call.subject!!, pnr, surname) { id ->
                Journey(
                    id = id,
                    recordLocator = pnr,
                    passenger = JsonObject(p["passenger"]?.jsonObject.orEmpty() + ("passengerId" to JsonPrimitive(id * 10 + 1))),
                    surname = surname,
                    flights = flights,
                    carrier = flights.first().string("flightId")?.take(2).orEmpty(),
                    departureAirport = flights.first().string("departureAirport").orEmpty(),
                    destinationAirport = flights.last().string("destinationAirport").orEmpty(),
                    departure = flights.first().string("scheduledDepartureTime")?.let { Instant.parse(it) },
                    allowance = baggageAllowancePieces,
                )
            }
            (p["baggage"] as? JsonArray)?.forEach { bag ->
                val plate = bag.jsonObject.required("baggageTagNumber")
                if (journey.slots.values.none { it.licensePlate == plate }) addBaggage(journey, plate, null)
            }
            journeyJson(journey)
        }))
    }

    private fun journey(call: Call) = journeys[call.path.groupValues[1].toInt()]
        ?: throw ApiError(404, "Unknown journey", "JOURNEY_NOT_FOUND")

    private fun addBaggage(journey: Journey, licensePlate: String?, slot: Int?): Baggage {
        val index = slot ?: (1..journey.allowance).firstOrNull { it !in journey.slots }
            ?: throw ApiError(409, "No free baggage slot", "ALLOWANCE_EXCEEDED")
        if (index < 1 || index > journey.allowance) throw ApiError(400, "slotNumber out of range", "VALIDATION_ERROR")
        if (index in journey.slots) throw ApiError(409, "Slot $index already holds a bag", "SLOT_TAKEN")
        val id = nextId++
        val serial = "%06d".format(id % 1_000_000)
        val plate = licensePlate ?: ("0" + "%03d".format(Math.floorMod(journey.carrier.hashCode(), 1000)) + serial)
        return Baggage(id, plate, journey.carrier + plate.takeLast(6)).also { journey.slots[index] = it }
    }

    private fun baggageTag(call: Call): Reply {
        val journey = journey(call)
        if ((call.body?.get("passengerList") as? JsonArray).isNullOrEmpty()) throw ApiError(400, "passengerList must not be empty", "VALIDATION_ERROR")
        addBaggage(journey, call.body.string("lpn")?.trim()?.takeIf { it.isNotEmpty() }, call.body?.get("slotNumber")?.jsonPrimitive?.intOrNull)
        return Reply(200, journeyJson(journey))
    }

    private fun airlineBaggage(call: Call): Reply {
        val journey = journey(call)
        call.body.required("airline")
        call.body.required("destinationAirport")
        addBaggage(journey, call.body.required("baggageTagNumber"), null)
        return Reply(200, journeyJson(journey))
    }

    // ---- devices ----

    private fun deviceKey(device: JsonObject?) = (device.string("uniqueID") ?: device.string("guid") ?: device.string("mac"))
        ?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "The device needs a uniqueID, guid or mac", "VALIDATION_ERROR")

    private fun upsertDevice(device: JsonObject): String {
        val key = deviceKey(device)
        devices[key] = JsonObject(devices[key].orEmpty() + device.filterValues { it !is JsonNull })
        deviceNumbers.getOrPut(key) { nextId++ }
        return key
    }

    private fun deviceStatus(call: Call): Reply {
        upsertDevice(call.body ?: throw ApiError(400, "A device is required", "VALIDATION_ERROR"))
        return Reply(204)
    }

    private fun attach(call: Call): Reply {
        val device = call.body?.get("device") as? JsonObject ?: throw ApiError(400, "device is required", "VALIDATION_ERROR")
        val baggageId = call.body["baggageId"]?.jsonPrimitive?.intOrNull ?: throw ApiError(400, "baggageId is required", "VALIDATION_ERROR")
        val journey = journeys.values.firstOrNull { j -> j.slots.values.any { it.id == baggageId } }
            ?: throw ApiError(404, "Unknown baggage", "BAGGAGE_NOT_FOUND")
        val key = deviceKey(device)
        attachments[key]?.let { if (!mayUse(call.subject!!, key, it)) throw ApiError(423, "The tag is locked to another travel plan", "EBT_LOCKED") }
        upsertDevice(device)
        journeys.values.forEach { j -> j.slots.values.filter { it.deviceId == deviceNumbers[key] }.forEach { it.deviceId = null } }
        journey.slots.values.first { it.id == baggageId }.deviceId = deviceNumbers[key]
        attachments[key] = Attachment(journey.id, baggageId, call.subject!!)
        custodyProofs.removeAll { it.second == key }
        return Reply(204)
    }

    private fun hubbleProvision(call: Call): Reply {
        val guid = call.path.groupValues[1].trim().uppercase()
        if (call.body?.get("confirm")?.jsonPrimitive?.contentOrNull == "true") {
            val state = hubble[guid]
            if (state == null) {
                hubble[guid] = Hubble("", ByteArray(0), provisioned = true)
            } else {
                state.provisioned = true
            }
            return Reply(204)
        }
        if (hubble[guid]?.provisioned == true) throw ApiError(409, "The device is already provisioned", "HUBBLE_ALREADY_PROVISIONED")
        val state = Hubble(credentials.randomBytes(16).joinToString("") { "%02x".format(it) }, credentials.randomBytes(32))
        hubble[guid] = state
        return Reply(200, buildJsonObject {
            put("hubbleDeviceId", state.deviceId)
            put("masterKey", Base64.getEncoder().encodeToString(state.masterKey))
            put("utcMs", now().toEpochMilli())
        })
    }

    // ---- EBT ----

    /** The owner, anyone on the same travel plan, and anyone who proved custody may use a locked tag. */
    private fun mayUse(subject: String, key: String, lock: Attachment) =
        lock.ownerSubject == subject || sameTravelPlan(subject, lock) || (subject to key) in custodyProofs

    private fun sameTravelPlan(subject: String, lock: Attachment) = journeysBySubject[subject].orEmpty().contains(lock.journeyId)

    private fun lockedKey(call: Call) = resolveKey(call.body.required("uniqueDeviceId"))

    /** A device is named by its uniqueID (FICR id) or by the guid that a status sync reported with it. */
    private fun resolveKey(id: String): String {
        val key = id.trim().uppercase()
        if (key in devices) return key
        return devices.entries.firstOrNull { it.value.string("guid")?.trim()?.uppercase() == key }?.key ?: key
    }

    private fun requireCustody(call: Call, key: String) {
        val lock = attachments[key] ?: return
        if (!mayUse(call.subject!!, key, lock)) throw ApiError(423, "Custody proof required for this tag", "CUSTODY_PROOF_REQUIRED")
    }

    private fun mask(text: String) = if (text.length <= 2) text.take(1) + "*" else text.first() + "*".repeat(text.length - 2) + text.last()

    private fun lookup(call: Call): Reply {
        val key = lockedKey(call)
        val lock = attachments[key]
        return Reply(200, buildJsonObject {
            put("locked", lock != null)
            if (lock != null) {
                val journey = journeys.getValue(lock.journeyId)
                put("sameTravelPlan", sameTravelPlan(call.subject!!, lock) || lock.ownerSubject == call.subject)
                put("requiresCustodyProof", !mayUse(call.subject, key, lock))
                put("hints", buildJsonObject {
                    put("maskedRecordLocator", mask(journey.recordLocator))
                    put("maskedSurname", mask(journey.surname))
                    put("departureAirport", journey.departureAirport)
                    journey.departure?.let { put("departureAt", it.toString()) }
                    put("destinationAirport", journey.destinationAirport)
                })
            } else {
                put("requiresCustodyProof", false)
            }
        })
    }

    private fun custodyProof(call: Call): Reply {
        val key = lockedKey(call)
        val lock = attachments[key] ?: throw ApiError(404, "The tag is not locked", "EBT_NOT_LOCKED")
        val journey = journeys.getValue(lock.journeyId)
        if (call.body.required("recordLocator").uppercase() != journey.recordLocator.uppercase() ||
            call.body.required("surname").uppercase() != journey.surname
        ) {
            throw ApiError(403, "Record locator or surname does not match the tag's journey", "CUSTODY_PROOF_MISMATCH")
        }
        custodyProofs += call.subject!! to key
        return Reply(204)
    }

    private fun authorize(call: Call): Reply {
        val guid = call.body.required("guid")
        val nonceHex = call.body.required("nonce")
        if (!nonceHex.matches(Regex("[0-9a-fA-F]{64}"))) throw ApiError(400, "nonce must be 64 hex characters", "VALIDATION_ERROR")
        requireCustody(call, resolveKey(guid))
        val nonce = nonceHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val token = EbtAuthorizationToken.issue(guid, nonce, now().epochSecond + authorizationTokenTtlSeconds, credentials.caKeys.private)
        return Reply(200, buildJsonObject { put("transactionToken", Base64.getEncoder().encodeToString(token)) })
    }

    private fun unlock(call: Call): Reply {
        val key = lockedKey(call)
        val lock = attachments[key] ?: return Reply(204)
        requireCustody(call, key)
        attachments.remove(key)
        custodyProofs.removeAll { it.second == key }
        journeys[lock.journeyId]?.slots?.values?.filter { it.id == lock.baggageId }?.forEach { it.deviceId = null }
        return Reply(204)
    }

    companion object {
        /** System property that sets the port; 0 or unset means any free port. */
        const val PORT_PROPERTY = "bagid.backend.port"
    }
}
