/*
 * Builds an in-memory PKI for the BLE tests: a self-signed P-256 CA, a two-certificate client
 * chain in DER, and base64 transaction tokens signed with the CA key. The tag is given ca as its
 * trust anchor and the SDK session gets chain, so a token issued here is accepted only by a tag
 * created with this instance's CA.
 */
package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.stubs.backend.EbtAuthorizationToken
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** A CA with a client chain, and transaction tokens issued with its key, as the backend does. */
class TestPki {
    private val caKeys = ecKeys()
    val ca: X509Certificate = certificate("CN=test CA", caKeys, caKeys)
    /**
     * The phone certificate's DER followed directly by the CA's DER, leaf first.
     */
    val chain: ByteArray = certificate("CN=phone", ecKeys(), caKeys).encoded + ca.encoded

    /**
     * The token expires 120 seconds after issue and is signed with the CA's private key.
     */
    fun token(deviceId: String, nonce: ByteArray): String =
        Base64.getEncoder().encodeToString(EbtAuthorizationToken.issue(deviceId, nonce, System.currentTimeMillis() / 1000 + 120, caKeys.private))

    private fun ecKeys(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private fun certificate(subject: String, keys: KeyPair, issuer: KeyPair): X509Certificate {
        // Self-signed when the subject and issuer keys are the same pair; otherwise the issuer is
        // named as the test CA.
        val issuerName = if (keys === issuer) subject else "CN=test CA"
        val now = System.currentTimeMillis()
        // The serial is the current time in milliseconds; validity runs from a minute before until
        // an hour after creation, which tolerates small clock differences.
        val builder = JcaX509v3CertificateBuilder(
            X500Name(issuerName), BigInteger.valueOf(now), Date(now - 60_000), Date(now + 3_600_000), X500Name(subject), keys.public,
        )
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(issuer.private)))
    }
}
