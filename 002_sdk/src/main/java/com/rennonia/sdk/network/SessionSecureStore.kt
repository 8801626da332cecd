package com.rennonia.sdk.network

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.rennonia.sdk.requireInitializedAppContext
import java.util.concurrent.CancellationException

/**
 * Uses [EncryptedSharedPreferences] with an Android Keystore [MasterKey].
 * The application context must be initialized before any of these calls.
 */
internal object SessionSecureStore {

    /**
     * The master key and preferences are rebuilt on every call. An uninitialized context throws
     * here, inside wrapStore.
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
        val raw = prefs().getString("session_json", null) ?: return@wrapStore null
        // A corrupt stored entry reads as no session instead of failing the load.
        runCatching { json.decodeFromString<PersistedSession>(raw) }.getOrNull()
    }

    /**
     * apply updates memory at once and writes to disk asynchronously, so a disk write error is not
     * reported here.
     */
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
     * Cancellation is rethrown as is so coroutine cancellation is not reported as a store failure.
     * Existing SessionStoreExceptions are not wrapped twice.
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
