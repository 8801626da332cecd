// Part of the stand-in for the bag-tag REST backend: its signing keys. An HS256 key signs access
// tokens (JWT); an EC P-256 certificate authority (BouncyCastle) issues device client certificates
// and signs EBT authorization tokens.
package com.rennonia.stubs.backend

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Date
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

internal class Credentials {
    val random = SecureRandom()
    private val jwtKey = SecretKeySpec(ByteArray(32).also { random.nextBytes(it) }, "HmacSHA256")
    private val urlEncoder = Base64.getUrlEncoder().withoutPadding()

    val caKeys: KeyPair = ecKeyPair()
    val caCertificate: X509Certificate = certificate("CN=BagID stand-in CA", caKeys, "CN=BagID stand-in CA", caKeys, ca = true)

    fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
    fun randomToken() = urlEncoder.encodeToString(randomBytes(32))

    /** An HS256 JWT for [subject] that expires [ttlSeconds] from [nowSeconds]. */
    fun accessToken(subject: String, nowSeconds: Long, ttlSeconds: Long): String {
        val header = urlEncoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = buildJsonObject {
            put("sub", subject)
            put("iat", nowSeconds)
            put("exp", nowSeconds + ttlSeconds)
            put("jti", randomToken())
        }
        val body = header + "." + urlEncoder.encodeToString(payload.toString().toByteArray())
        return body + "." + urlEncoder.encodeToString(hmac(body))
    }

    /** The subject of a well-signed, unexpired access token, else null. */
    fun verifyAccessToken(token: String, nowSeconds: Long): String? = runCatching {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val expected = hmac(parts[0] + "." + parts[1])
        if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) return null
        val claims = Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()) as JsonObject
        if (claims.getValue("exp").jsonPrimitive.long <= nowSeconds) return null
        claims.getValue("sub").jsonPrimitive.content
    }.getOrNull()

    private fun hmac(text: String) = Mac.getInstance("HmacSHA256").apply { init(jwtKey) }.doFinal(text.toByteArray())

    /** DER of a new client certificate for [subject] signed by the CA, followed by the CA's own. */
    fun clientCertificateChain(subject: String): ByteArray {
        val leaf = certificate("CN=" + subject.replace(Regex("[^A-Za-z0-9:._-]"), "_"), ecKeyPair(), "CN=BagID stand-in CA", caKeys, ca = false)
        return leaf.encoded + caCertificate.encoded
    }

    private fun ecKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), random) }.generateKeyPair()

    private fun certificate(subject: String, keys: KeyPair, issuer: String, issuerKeys: KeyPair, ca: Boolean): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            X500Name(issuer), BigInteger(64, random), Date(now - 60_000), Date(now + 365L * 24 * 3600 * 1000),
            X500Name(subject), keys.public,
        ).addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
        val signer = JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }
}
