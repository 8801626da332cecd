/*
 * Runs every network job through the SDK's repositories, or the raw API client where no repository
 * exists, against one BackendStandIn started for the class on a free loopback port. Each repos()
 * call builds fresh repositories with their own bearer token, so tests act as separate users by
 * signing in with different host tokens. Most journeys come from a generated IATA BCBP, and
 * bagOnNewJourney chains journey creation and bag tag generation into a baggage id the device
 * tests attach. ok() and error() turn an ApiResult into the expected side or fail with the
 * formatted message.
 */
package com.rennonia.sdk.network

import com.rennonia.sdk.model.AirlineBaggageCreateRequest
import com.rennonia.sdk.model.AttestationLoginRequest
import com.rennonia.sdk.model.B2BSecretLoginRequest
import com.rennonia.sdk.model.DeviceBaggageModel
import com.rennonia.sdk.model.DeviceModel
import com.rennonia.sdk.model.EbtAuthorizationRequest
import com.rennonia.sdk.model.EbtCustodyProofRequest
import com.rennonia.sdk.model.EbtLockLookupRequest
import com.rennonia.sdk.model.EbtUnlockRequest
import com.rennonia.sdk.model.FederatedLoginRequest
import com.rennonia.sdk.model.GenerateBagTagModel
import com.rennonia.sdk.model.GuestLoginRequest
import com.rennonia.sdk.model.JourneyAddWithBcbpRequest
import com.rennonia.sdk.model.JourneyFlightDTO
import com.rennonia.sdk.model.JourneyFromAirlinePassengerPayload
import com.rennonia.sdk.model.JourneyFromAirlinePayloadRequest
import com.rennonia.sdk.model.JourneyResponse
import com.rennonia.sdk.model.LoginResponse
import com.rennonia.sdk.model.PassengerDTO
import com.rennonia.sdk.model.RefreshTokenRequest
import com.rennonia.sdk.network.repository.NetworkRepositories
import com.rennonia.sdk.network.repository.RepositoryFactory
import com.rennonia.stubs.backend.BackendStandIn
import com.rennonia.stubs.backend.EbtAuthorizationToken
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The network jobs, each through the SDK's repositories against the backend stand-in on loopback,
 * on the Android host as an app would run them.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {

    companion object {
        /**
         * Sent with every request; a different key is refused.
         */
        private const val APP_KEY = "test-app-key"
        /**
         * Shared by every test and started once before any test runs.
         */
        private lateinit var backend: BackendStandIn

        /** An IATA BCBP for DOE/JANE MS, PNR [pnr], KL641 AMS→JFK. */
        fun bcbp(pnr: String) = "M1" + "DOE/JANE MS".padEnd(20) + "E" + pnr.padEnd(7) +
            "AMSJFKKL 0641 123Y012A0001 100"

        /**
         * Port 0 lets the system pick a free port; the B2B account exists so the secret login can
         * succeed.
         */
        @BeforeClass @JvmStatic fun startBackend() {
            backend = BackendStandIn(APP_KEY, port = 0).start()
            backend.addB2bAccount("partner", "s3cret")
        }

        @AfterClass @JvmStatic fun stopBackend() = backend.close()
    }

    /**
     * A new set on each call, so bearer tokens are never shared between users.
     */
    private fun repos(): NetworkRepositories = RepositoryFactory.create(BackendApiConfig(backend.baseUrl, APP_KEY))

    /**
     * Unwraps success, or fails with the same message an app would show the user.
     */
    private fun <T> ApiResult<T>.ok(): T = when (this) {
        is ApiResult.Success -> data
        is ApiResult.Error -> throw AssertionError(formatUserMessage())
    }

    /**
     * Fails if the call unexpectedly succeeded.
     */
    private fun ApiResult<*>.error() = this as? ApiResult.Error ?: throw AssertionError("expected an error, got $this")

    /**
     * A federated login whose access token is then applied to every repository in this set; the
     * host token decides which user signs in.
     */
    private suspend fun NetworkRepositories.signIn(hostToken: String = "host-token-a"): LoginResponse =
        authRepository.loginFederated(FederatedLoginRequest(hostToken)).ok().also { applyBearerToken(it.accessToken!!) }

    /**
     * Creates a journey from a BCBP and tags a bag for its passenger, returning the journey with
     * tags and the first slot's baggage id.
     */
    private suspend fun NetworkRepositories.bagOnNewJourney(pnr: String): Pair<JourneyResponse, Int> {
        val journey = journeyRepository.loadFromBcbp(JourneyAddWithBcbpRequest(bcbp(pnr))).ok()
        val tagged = journeyRepository.generateBaggageTag(journey.journeyId!!, GenerateBagTagModel(listOf(journey.passenger!!))).ok()
        return tagged to tagged.baggageSlots!!.first().baggage!!.baggageId!!
    }

    @Test fun federatedLoginAndRefresh() = runBlocking {
        val r = repos()
        val session = r.signIn()
        val exp = jwtExpEpochSeconds(session.accessToken!!)!!
        // An expiry 800 to 900 seconds ahead, so the access token lives about fifteen minutes.
        assertTrue(exp - Clock.System.now().epochSeconds in 800..900)
        assertFalse(jwtExpired(session.accessToken))

        val refreshed = r.authRepository.refreshToken(RefreshTokenRequest(session.refreshToken!!)).ok()
        assertNotEquals(session.accessToken, refreshed.accessToken)
        assertFalse(jwtExpired(refreshed.accessToken))
        // The refresh token rotates: the old one no longer works; a blank one is refused.
        assertTrue(r.authRepository.refreshToken(RefreshTokenRequest(session.refreshToken!!)).error().isUnauthorized())
        // A blank refresh token is a bad request (400), not an unauthorized one.
        assertEquals(400, r.authRepository.refreshToken(RefreshTokenRequest(" ")).error().httpCode)
        // An empty host token cannot sign in.
        assertTrue(r.authRepository.loginFederated(FederatedLoginRequest("")).error().isUnauthorized())
    }

    @Test fun jwtExpiryRules() {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        fun jwt(payload: String) = "e30." + b64.encodeToString(payload.toByteArray()) + ".sig"
        val now = Clock.System.now().epochSeconds
        // 30 seconds left already counts as expired while 120 does not, so a token is treated as
        // stale a short time before its real exp.
        assertTrue(jwtExpired(jwt("""{"exp":${now + 30}}""")))
        assertFalse(jwtExpired(jwt("""{"exp":${now + 120}}""")))
        // A fractional exp is truncated to whole seconds, so 1700.9 reads as 1700.
        assertEquals(1700L, jwtExpEpochSeconds(jwt("""{"exp":1700.9}""")))
        // Unreadable tokens and tokens without exp count as not expired.
        listOf(null, "", "opaque", "a.!!!.c", jwt("""{"sub":"x"}""")).forEach { assertFalse(jwtExpired(it)) }
    }

    @Test fun attestationGuestB2bLoginAndNonce() = runBlocking {
        // No repository wraps these calls, so they go through the API client directly.
        val apis = KtorBackendClient.create(BackendApiConfig(backend.baseUrl, APP_KEY))
        val auth = apis.authApi
        val nonce = safeApiCall { auth.v2AuthNoncesPost(APP_KEY) }.ok()
        // The nonce is 64 characters long.
        assertEquals(64, nonce.nonce!!.length)
        assertTrue(nonce.expiresAt!! > Clock.System.now())
        val attested = safeApiCall { auth.v2AuthAttestationSessionsPost(APP_KEY, AttestationLoginRequest(nonce.nonce!!, "attestation-object")) }.ok()
        assertFalse(jwtExpired(attested.accessToken))
        // A nonce is good for one session only.
        assertTrue(safeApiCall { auth.v2AuthGuestSessionsPost(APP_KEY, GuestLoginRequest(nonce.nonce!!, "x")) }.error().isUnauthorized())
        val fresh = safeApiCall { auth.v2AuthNoncesPost(APP_KEY) }.ok().nonce!!
        // A fresh nonce opens a guest session.
        assertNotNull(safeApiCall { auth.v2AuthGuestSessionsPost(APP_KEY, GuestLoginRequest(fresh, "x")) }.ok().accessToken)
        assertNotNull(safeApiCall { auth.v2AuthB2bSecretSessionsPost(APP_KEY, B2BSecretLoginRequest("partner", "s3cret")) }.ok().accessToken)
        // A wrong B2B secret is refused as unauthorized.
        assertTrue(safeApiCall { auth.v2AuthB2bSecretSessionsPost(APP_KEY, B2BSecretLoginRequest("partner", "wrong")) }.error().isUnauthorized())
        // A wrong app key is refused on every route.
        assertTrue(safeApiCall { auth.v2AuthNoncesPost("other-app") }.error().isUnauthorized())
        // The client is created by the test here, so the test closes it.
        apis.close()
    }

    @Test fun clientCertificateIssued() = runBlocking {
        val r = repos()
        // Issuing a certificate needs a signed-in user.
        assertTrue(r.certificateRepository.issueClientCertificateWithoutCsr().error().isUnauthorized())
        r.signIn()
        val der = r.certificateRepository.issueClientCertificateWithoutCsr().ok().certificateChain.value
        // The DER bytes hold several certificates back to back, and generateCertificates reads
        // them all.
        val chain = CertificateFactory.getInstance("X.509").generateCertificates(der.inputStream()).map { it as X509Certificate }
        assertEquals(2, chain.size)
        // The leaf verifies under the second certificate's key; verify throws on failure.
        chain[0].verify(chain[1].publicKey)
        // The issuer in the chain is the same certificate the backend signs transaction tokens
        // with.
        assertEquals(backend.tokenSigningCertificate, chain[1])
    }

    @Test fun journeyFromBcbpAndBaggageTag() = runBlocking {
        val r = repos().apply { signIn() }
        val journey = r.journeyRepository.loadFromBcbp(JourneyAddWithBcbpRequest(bcbp("BCBP01"))).ok()
        assertEquals("BCBP01", journey.recordLocator)
        // The BCBP name "DOE/JANE MS" is split into surname, given name and title.
        assertEquals(listOf("DOE", "JANE", "MS"), journey.passenger!!.let { listOf(it.surname, it.givenName, it.title) })
        val flight = journey.flights!!.single()
        assertEquals(listOf("KL641", "AMS", "JFK"), listOf(flight.flightId, flight.departureAirport, flight.destinationAirport))
        // The BCBP's three-digit day field "123" becomes a departure time whose UTC day of year is
        // 123.
        assertEquals(123, flight.scheduledDepartureTime!!.toString().let { java.time.Instant.parse(it).atZone(java.time.ZoneOffset.UTC).dayOfYear })

        // The given license plate and slot number are used instead of generated ones.
        val tagged = r.journeyRepository.generateBaggageTag(journey.journeyId!!, GenerateBagTagModel(listOf(journey.passenger!!), lpn = "0074123456", slotNumber = 2)).ok()
        // The bag lands in the slot whose index is 2.
        val bag = tagged.baggageSlots!!.single { it.index == 2 }.baggage!!
        assertEquals("0074123456", bag.licenseplate)
        assertEquals("KL123456", bag.bagtagHumanReadable)
        assertNotNull(bag.baggageId)
        // A tag request with no passengers is refused with 400.
        assertEquals(400, r.journeyRepository.generateBaggageTag(journey.journeyId!!, GenerateBagTagModel(emptyList())).error().httpCode)
    }

    @Test fun journeyFromAirlinePayloadAndAirlineBaggage() = runBlocking {
        val r = repos().apply { signIn() }
        val departure = Instant.parse("2030-05-01T09:30:00Z")
        val journeys = r.journeyRepository.loadFromAirlinePayload(
            JourneyFromAirlinePayloadRequest(listOf(JourneyFromAirlinePassengerPayload(
                passenger = PassengerDTO(givenName = "Ann", surname = "Lee"), pnr = "AIR001", surname = "Lee",
                flights = listOf(JourneyFlightDTO(flightId = "LH400", scheduledDepartureTime = departure, departureAirport = "FRA", destinationAirport = "JFK")),
            ))),
        ).ok()
        val journey = journeys.single()
        // Record locator and airports come from the airline payload as sent.
        assertEquals(listOf("AIR001", "FRA", "JFK"), listOf(journey.recordLocator, journey.departureAirport, journey.destinationAirport))
        // The departure instant survives the round trip unchanged.
        assertEquals(departure, journey.flights!!.single().scheduledDepartureTime)
        // The bag takes the license plate given in the request.
        val withBag = r.journeyRepository.createAirlineBaggage(journey.journeyId!!, AirlineBaggageCreateRequest("0220987654", "LH", "JFK")).ok()
        assertEquals("0220987654", withBag.baggageSlots!!.first().baggage!!.licenseplate)
    }

    @Test fun deviceStatusSyncAndAttachment() = runBlocking {
        val r = repos().apply { signIn() }
        val device = DeviceModel(uniqueID = "A1B2C3D4E5F60708", mac = "AA:BB:CC:DD:EE:01", batteryPercentage = 80, displayStatus = DeviceModel.DisplayStatus.TAG)
        r.deviceRepository.syncDeviceStatus(device).ok()
        // The backend stores the device under its lowercase unique id; toString of the stored
        // value keeps its JSON quotes, which are trimmed off.
        assertEquals("TAG", backend.device("a1b2c3d4e5f60708")!!["displayStatus"].toString().trim('"'))

        val (_, baggageId) = r.bagOnNewJourney("ATTACH1")
        // Attaching a bag locks the device.
        r.deviceRepository.attachBaggage(DeviceBaggageModel(device, baggageId)).ok()
        val lock = r.ebtRepository.lookupLock(EbtLockLookupRequest(device.uniqueID!!)).ok()
        assertEquals(true, lock.locked)
        // The owner who attached the bag needs no custody proof.
        assertEquals(false, lock.requiresCustodyProof)
        // An unknown baggage id is reported as 404.
        assertEquals(404, r.deviceRepository.attachBaggage(DeviceBaggageModel(device, 999_999)).error().httpCode)
    }

    @Test fun hubbleAllocateAndConfirm() = runBlocking {
        val r = repos().apply { signIn() }
        // The padded id is trimmed before the request, so the later calls with "HUBBLE0001" refer
        // to the same device.
        val payload = r.deviceRepository.allocateHubbleProvision(" HUBBLE0001 ").ok()
        // The device id is 32 lowercase hex digits and the master key decodes to 32 bytes.
        assertTrue(payload.hubbleDeviceId.matches(Regex("[0-9a-f]{32}")))
        assertEquals(32, Base64.getDecoder().decode(payload.masterKey).size)
        assertNotNull(payload.utcMs)
        r.deviceRepository.confirmHubbleProvision("HUBBLE0001").ok()
        // Once an id is confirmed, allocating it again is a conflict (409).
        assertEquals(409, r.deviceRepository.allocateHubbleProvision("HUBBLE0001").error().httpCode)
        // An already provisioned tag is confirmed without an allocation first.
        r.deviceRepository.confirmHubbleProvision("HUBBLE0002").ok()
        // A blank id fails before any request.
        assertNull(r.deviceRepository.allocateHubbleProvision("  ").error().httpCode)
        assertNull(r.deviceRepository.confirmHubbleProvision("").error().httpCode)
    }

    @Test fun ebtLookupAndCustodyProof() = runBlocking {
        // Signing in as "owner" makes this user the holder of the bag attached below.
        val owner = repos().apply { signIn("owner") }
        val (_, baggageId) = owner.bagOnNewJourney("CUST01")
        owner.deviceRepository.attachBaggage(DeviceBaggageModel(DeviceModel(uniqueID = "C0FFEE0001"), baggageId)).ok()

        val other = repos().apply { signIn("someone-else") }
        // A different user sees the lock and must prove custody.
        val lock = other.ebtRepository.lookupLock(EbtLockLookupRequest("C0FFEE0001")).ok()
        assertEquals(true, lock.requiresCustodyProof)
        // Hints keep the first and last characters of the record locator and surname and show the
        // airports in full.
        assertEquals(listOf("C****1", "D*E", "AMS", "JFK"), lock.hints!!.let { listOf(it.maskedRecordLocator, it.maskedSurname, it.departureAirport, it.destinationAirport) })
        // The right record locator with the wrong surname is refused with 403.
        val wrong = other.ebtRepository.submitCustodyProof(EbtCustodyProofRequest("C0FFEE0001", "CUST01", "SMITH")).error()
        assertEquals(403, wrong.httpCode)
        other.ebtRepository.submitCustodyProof(EbtCustodyProofRequest("C0FFEE0001", "CUST01", "DOE")).ok()
        // After a correct proof this user no longer needs to prove custody.
        assertEquals(false, other.ebtRepository.lookupLock(EbtLockLookupRequest("C0FFEE0001")).ok().requiresCustodyProof)
    }

    @Test fun ebtAuthorizationAndUnlock() = runBlocking {
        val owner = repos().apply { signIn("owner-2") }
        val (_, baggageId) = owner.bagOnNewJourney("AUTH01")
        owner.deviceRepository.attachBaggage(DeviceBaggageModel(DeviceModel(uniqueID = "BEEF0002"), baggageId)).ok()
        // A 32-byte nonce, sent as lowercase hex.
        val nonce = ByteArray(32) { it.toByte() }
        val nonceHex = nonce.joinToString("") { "%02x".format(it) }

        val stranger = repos().apply { signIn("stranger") }
        // A user other than the bag's holder gets 423 for a locked device.
        assertEquals(423, stranger.ebtRepository.authorize(EbtAuthorizationRequest("BEEF0002", nonceHex)).error().httpCode)

        val token = Base64.getDecoder().decode(owner.ebtRepository.authorize(EbtAuthorizationRequest("BEEF0002", nonceHex)).ok().transactionToken)
        val key = backend.tokenSigningCertificate.publicKey
        val now = Clock.System.now().epochSeconds
        // The token verifies only for this device id and nonce against the backend's signing key
        // at the current time.
        assertTrue(EbtAuthorizationToken.verify(token, "BEEF0002", nonce, key, now))
        // An all-zero nonce in place of the issued one fails verification.
        assertFalse(EbtAuthorizationToken.verify(token, "BEEF0002", ByteArray(32), key, now))

        owner.ebtRepository.unlockDevice(EbtUnlockRequest("BEEF0002")).ok()
        // After the owner unlocks the device, any user sees it unlocked.
        assertEquals(false, stranger.ebtRepository.lookupLock(EbtLockLookupRequest("BEEF0002")).ok().locked)
    }

    @Test fun errorBodyBecomesUserMessage() = runBlocking {
        val r = repos().apply { signIn() }
        val error = r.journeyRepository.loadFromBcbp(JourneyAddWithBcbpRequest("not a boarding pass")).error()
        // The message joins status text, HTTP code, server message and field detail with " — ",
        // and appends the error code in brackets.
        assertEquals(
            "Bad Request — HTTP 400 — The boarding pass could not be read — scanData: not an IATA BCBP 'M' barcode [BCBP_INVALID]",
            error.formatUserMessage(),
        )
        // A blank message falls back to the cause's message.
        assertEquals("boom", ApiResult.Error(message = " ", cause = IllegalStateException("boom")).formatUserMessage())
        // With no usable message and no cause, the fixed text "Request failed" is used.
        assertEquals("Request failed", ApiResult.Error(message = "").formatUserMessage())
    }
}
