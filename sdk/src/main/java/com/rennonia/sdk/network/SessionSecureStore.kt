/*
 * Keeps one session as a JSON string under a single key in encrypted SharedPreferences. load, save
 * and clear each reopen the preferences and send failures through wrapStore. The two top-level
 * functions convert the certificate chain between raw DER bytes and Base64 text.
 */
package com.rennonia.sdk.network

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.rennonia.sdk.requireInitializedAppContext
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Uses [EncryptedSharedPreferences] with an Android Keystore [MasterKey].
 * The application context must be initialized before any of these calls.
 */
internal object SessionSecureStore {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Nothing is cached, so the master key and encrypted preferences are rebuilt on every call.
     */
    private fun prefs(): SharedPreferences {
        val ctx = requireInitializedAppContext()
        val masterKey = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx,
            "bagid_sdk_secure_session",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun load(): PersistedSession? = wrapStore("load") {
        // A missing key returns null. Stored text that fails to decode also returns null, because
        // runCatching swallows the parse error before wrapStore sees it.
        val raw = prefs().getString("session_json", null) ?: return@wrapStore null
        runCatching { json.decodeFromString<PersistedSession>(raw) }.getOrNull()
    }

    fun save(session: PersistedSession) = wrapStore("save") {
        prefs().edit()
            .putString("session_json", json.encodeToString(session))
            .apply()
    }

    fun clear() = wrapStore("clear") {
        prefs().edit()
            .remove("session_json")
            .apply()
    }

    /**
     * Cancellation and already-wrapped store errors are rethrown unchanged, so they are neither
     * hidden nor wrapped twice. Any other Exception becomes a SessionStoreException naming the
     * operation, e.g. "save failed".
     */
    private fun <T> wrapStore(op: String, block: () -> T): T = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: SessionStoreException) {
        throw e
    } catch (e: Exception) {
        throw SessionStoreException("Android secure session store $op failed: ${e.message}", e)
    }
}

@OptIn(ExperimentalEncodingApi::class)
internal fun PersistedSession.toRuntimeSession(): Triple<String?, String?, ByteArray?> {
    // An invalid Base64 value yields null bytes instead of an error, so a corrupt certificate
    // field drops only the certificate, not the tokens.
    val certificateBytes = clientCertificateChainDerBase64
        ?.let { runCatching { Base64.decode(it) }.getOrNull() }
    return Triple(accessToken, refreshToken, certificateBytes)
}

@OptIn(ExperimentalEncodingApi::class)
internal fun runtimeSessionToPersisted(
    accessToken: String?,
    refreshToken: String?,
    certificateChainDer: ByteArray?,
): PersistedSession {
    val encodedCertificate = certificateChainDer?.let { Base64.encode(it) }
    return PersistedSession(
        accessToken = accessToken,
        refreshToken = refreshToken,
        clientCertificateChainDerBase64 = encodedCertificate,
    )
}
