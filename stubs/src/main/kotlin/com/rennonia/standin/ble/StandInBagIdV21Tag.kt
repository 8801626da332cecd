// Stand-in for a physical BagID EBT tag speaking GATT protocol v2.1: the v2.0 tag's answers under the
// v2.1 bag tag service, plus the security service (auth status, client certificate upload checked
// against a trusted CA, nonce, transaction token checked as the backend issues it, AES-GCM
// confidentiality v1 with its own ephemeral P-256 key), RFID TID, the Hubble service and the v2.1 ITS
// nametag states.
package com.rennonia.standin.ble

import com.rennonia.stubs.backend.EbtAuthorizationToken
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.uuid.Uuid

/** Ids of the v2.1 GATT database beyond the v2.0 one (the bag tag characteristics keep their ids). */
object BagIdV21Gatt {
    private fun sec(short: String) = Uuid.parse("a7e3$short-1b4e-4a91-b5c0-7d3f8e2c6fa9")

    val SERVICE: Uuid = Uuid.parse("434E4330-2147-4C84-8208-264AB774F5CA")
    val RFID_TID: Uuid = Uuid.parse("434E432F-2147-4C84-8208-264AB774F5CA")
    val SEC_SERVICE = sec("5e00")
    val CLIENT_CERT = sec("5e01")
    val NONCE = sec("5e02")
    val TRANSACTION_TOKEN = sec("5e03")
    val AUTH_STATUS = sec("5e04")
    val HW_VERSION = sec("5e06")
    val FW_VERSION = sec("5e07")
    val HUBBLE_SERVICE = sec("6e00")
    val HUBBLE_PROVISION = sec("6e01")
    val HUBBLE_ID = sec("6e02")
    val HUBBLE_STATUS = sec("6e03")
}

/** SEC auth_status values. */
object SecAuthStatus {
    const val IDLE = 0
    const val AWAITING_CERT = 1
    const val CERT_RECEIVED = 2
    const val AWAITING_TOKEN = 3
    const val AUTHORIZED = 4
    const val REJECTED = 5
}

/** 16-bit ids in the additional data of wrapped (confidentiality v1) writes. */
private const val CHAR_ID_PAX = 0x4323
private const val CHAR_ID_HUBBLE_PROVISION = 0x6E01

private const val ITS_READY_HEADER: Byte = 0x01
private const val ITS_READY_IMAGE: Byte = 0x02

/** Delay of READY_HEADER after a nametag state subscription (the phone drops what comes at once). */
private const val ITS_READY_HEADER_DELAY_MS = 200L

private val scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stand-in-tag").apply { isDaemon = true } }

open class StandInBagIdV21Tag(
    identifier: String,
    ficrId: String,
    /** The CA whose certificate ends client certificate chains and whose key signs transaction tokens. */
    val trustedCa: X509Certificate,
    model: StandInBagIdModel = StandInBagIdModel.FM2,
    firmware: String = "3.1.15",
    guid: Uuid = Uuid.random(),
    /** True: the nonce message carries the tag's ephemeral key, and PAX / Hubble writes come wrapped. */
    val confidentiality: Boolean = false,
    /** TID memory; null: the tag has no RFID chip (the read gives no bytes). */
    val rfidTid: ByteArray? = null,
    hubbleDeviceId: ByteArray = ByteArray(16),
) : StandInBagIdV20Tag(
    identifier = identifier,
    ficrId = ficrId,
    model = model,
    firmware = firmware,
    guid = guid,
    bagTagService = BagIdV21Gatt.SERVICE,
) {
    private val random = SecureRandom()
    private val certUpload = ByteArrayOutputStream()
    private var nonce = ByteArray(32)
    private var nonceWire = ByteArray(0)
    private var sessionKey: SecretKeySpec? = null
    private val statuses = java.util.concurrent.CopyOnWriteArrayList<Int>()

    @Volatile var authStatus: Int = SecAuthStatus.IDLE
        private set

    /** Every auth_status the tag took, oldest first. */
    val authStatusHistory: List<Int> get() = statuses.toList()

    /** A transaction token was accepted since the last certificate upload on this link. */
    @Volatile var authorized: Boolean = false
        private set

    @Volatile var hubbleDeviceId: ByteArray = hubbleDeviceId.copyOf()
        private set

    @Volatile var hubbleProvisioned: Boolean = false
        private set

    /** Master key and UTC ms of the last provision blob. */
    @Volatile var hubbleMasterKey: ByteArray? = null
        private set
    @Volatile var hubbleUtcMs: Long? = null
        private set

    init {
        val (major, minor, revision) = firmware.split('.').map { it.toInt() }
        val sec = BagIdV21Gatt.SEC_SERVICE
        onSubscribe(sec, BagIdV21Gatt.AUTH_STATUS) { startHandshake() }
        onRead(sec, BagIdV21Gatt.AUTH_STATUS) { byteArrayOf(authStatus.toByte()) }
        onSubscribe(sec, BagIdV21Gatt.NONCE)
        onRead(sec, BagIdV21Gatt.NONCE) { nonceWire }
        onWrite(sec, BagIdV21Gatt.CLIENT_CERT) { data, _ -> receiveCertChunk(data) }
        onWrite(sec, BagIdV21Gatt.TRANSACTION_TOKEN) { data, _ -> checkToken(data) }
        // Byte 3, bit 1: the tag prefers confidentiality v1.
        onRead(sec, BagIdV21Gatt.FW_VERSION) {
            byteArrayOf(major.toByte(), minor.toByte(), revision.toByte(), if (confidentiality) 0x02 else 0x00)
        }
        onRead(sec, BagIdV21Gatt.HW_VERSION) { "2.1".encodeToByteArray() }

        onRead(BagIdV21Gatt.SERVICE, BagIdV21Gatt.RFID_TID) { rfidTid?.copyOf() ?: ByteArray(0) }
        onWrite(BagIdV21Gatt.SERVICE, BagIdV20Gatt.PASSENGER_DATA) { data, _ -> receiveTicketChunk(unwrap(CHAR_ID_PAX, data)) }

        val hubble = BagIdV21Gatt.HUBBLE_SERVICE
        onRead(hubble, BagIdV21Gatt.HUBBLE_ID) { this.hubbleDeviceId.copyOf() }
        onRead(hubble, BagIdV21Gatt.HUBBLE_STATUS) { byteArrayOf(if (hubbleProvisioned) 1 else 0) }
        onWrite(hubble, BagIdV21Gatt.HUBBLE_PROVISION) { data, _ -> provision(unwrap(CHAR_ID_HUBBLE_PROVISION, data)) }

        // v2.1 ITS: READY_HEADER a moment after the subscription, READY_IMAGE after the header.
        onSubscribe(BagIdV20Gatt.NAMETAG_SERVICE, BagIdV20Gatt.NAMETAG_STATE) {
            scheduler.schedule({ itsState(ITS_READY_HEADER) }, ITS_READY_HEADER_DELAY_MS, TimeUnit.MILLISECONDS)
        }
    }

    override fun nametagTransferComplete(signal: Byte?) {
        if (signal == 0x01.toByte()) {
            imageBuffer.reset()
            itsState(ITS_READY_IMAGE)
        } else {
            super.nametagTransferComplete(signal)
        }
    }

    override fun onDisconnected() {
        sessionKey = null
        authorized = false
        setStatus(SecAuthStatus.IDLE)
    }

    /** Enabling auth_status notifications opens a new auth window: fresh nonce, certificate awaited. */
    private fun startHandshake() {
        certUpload.reset()
        nonce = ByteArray(32).also(random::nextBytes)
        nonceWire = nonce
        setStatus(SecAuthStatus.AWAITING_CERT)
    }

    private fun receiveCertChunk(data: ByteArray) {
        if (authStatus != SecAuthStatus.AWAITING_CERT) return
        certUpload.write(data)
        val upload = certUpload.toByteArray()
        if (derChainLength(upload) == upload.size - 64) certUploaded(upload)
    }

    /** The upload is a DER certificate chain followed by the phone's ephemeral key X||Y (64 bytes). */
    private fun certUploaded(upload: ByteArray) {
        val chainDer = upload.copyOfRange(0, upload.size - 64)
        val phoneKey = upload.copyOfRange(upload.size - 64, upload.size)
        authorized = false
        if (!chainIsTrusted(chainDer)) {
            setStatus(SecAuthStatus.REJECTED)
            return
        }
        setStatus(SecAuthStatus.CERT_RECEIVED)
        if (confidentiality) {
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val tagPub = keys.public as ECPublicKey
            val phonePub = KeyFactory.getInstance("EC").generatePublic(
                ECPublicKeySpec(ECPoint(BigInteger(1, phoneKey.copyOfRange(0, 32)), BigInteger(1, phoneKey.copyOfRange(32, 64))), tagPub.params),
            )
            val shared = KeyAgreement.getInstance("ECDH").apply { init(keys.private); doPhase(phonePub, true) }.generateSecret()
            sessionKey = SecretKeySpec(hkdfSha256(shared, nonce, "EBT-conf-v1".encodeToByteArray()), "AES")
            nonceWire = nonce + unsigned32(tagPub.w.affineX) + unsigned32(tagPub.w.affineY)
        } else {
            sessionKey = null
        }
        setStatus(SecAuthStatus.AWAITING_TOKEN)
        notify(BagIdV21Gatt.SEC_SERVICE, BagIdV21Gatt.NONCE, nonceWire)
    }

    /** Each certificate is signed by the next one; the last is the trusted CA or signed by it. */
    private fun chainIsTrusted(chainDer: ByteArray): Boolean = runCatching {
        val certs = CertificateFactory.getInstance("X.509").generateCertificates(chainDer.inputStream()).map { it as X509Certificate }
        certs.zipWithNext { cert, issuer -> cert.verify(issuer.publicKey) }
        certs.last().verify(trustedCa.publicKey)
        true
    }.getOrDefault(false)

    private fun checkToken(token: ByteArray) {
        val ok = authStatus == SecAuthStatus.AWAITING_TOKEN &&
            EbtAuthorizationToken.verify(token, guid.toString(), nonce, trustedCa.publicKey, System.currentTimeMillis() / 1000)
        authorized = ok
        setStatus(if (ok) SecAuthStatus.AUTHORIZED else SecAuthStatus.REJECTED)
    }

    /** Blob: master key (32), UTC ms (8, little-endian), Hubble device id (16). */
    private fun provision(blob: ByteArray) {
        require(blob.size == 56) { "Hubble provision blob must be 56 bytes, got ${blob.size}" }
        hubbleMasterKey = blob.copyOfRange(0, 32)
        hubbleUtcMs = (0 until 8).fold(0L) { acc, i -> acc or ((blob[32 + i].toLong() and 0xFF) shl (8 * i)) }
        hubbleDeviceId = blob.copyOfRange(40, 56)
        hubbleProvisioned = true
    }

    /** With a session key, [data] is IV (12) || AES-256-GCM ciphertext and tag; the additional data is id, direction 0, 0. */
    private fun unwrap(charId: Int, data: ByteArray): ByteArray {
        val key = sessionKey ?: return data
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
            updateAAD(byteArrayOf((charId shr 8).toByte(), charId.toByte(), 0, 0))
            doFinal(data, 12, data.size - 12)
        }
    }

    private fun setStatus(status: Int) {
        authStatus = status
        statuses += status
        notify(BagIdV21Gatt.SEC_SERVICE, BagIdV21Gatt.AUTH_STATUS, byteArrayOf(status.toByte()))
    }

    override fun toString(): String = "StandInBagIdV21Tag($identifier, $name, FICR $ficrId)"
}

/**
 * Length of the complete certificates (DER elements longer than 64 bytes) at the start of [bytes];
 * -1 while one is still arriving. The last 64 bytes are taken as the key even when they begin like
 * a DER header, as a random X does now and then.
 */
private fun derChainLength(bytes: ByteArray): Int {
    var offset = 0
    while (bytes.size - offset > 64 && bytes[offset] == 0x30.toByte()) {
        val first = bytes[offset + 1].toInt() and 0xFF
        val lengthBytes = if (first < 0x80) 0 else first - 0x80
        if (lengthBytes > 3) break
        val length = if (lengthBytes == 0) first else (0 until lengthBytes).fold(0) { acc, i -> (acc shl 8) or (bytes[offset + 2 + i].toInt() and 0xFF) }
        val end = offset + 2 + lengthBytes + length
        if (end - offset <= 64) break
        if (end > bytes.size) return -1
        offset = end
    }
    return offset
}

private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
    val prk = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }.doFinal(ikm)
    return Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(prk, "HmacSHA256")) }.doFinal(info + 1)
}

private fun unsigned32(value: BigInteger): ByteArray = value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
