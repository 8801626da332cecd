/*
 * Checks that the SDK session (access token, refresh token and DER certificate chain) is kept only
 * as encrypted preferences, restores from them, and that damaged stored data loads without
 * throwing. Each test first points appContext at the Robolectric application, because the test
 * reads the preferences file through it.
 */
package com.rennonia.sdk.network

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.rennonia.sdk.appContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionSecureStoreTest {

    @Test fun sessionSavedEncryptedAndReadBack() {
        appContext = RuntimeEnvironment.getApplication()
        BagIdSdkSession.accessToken = "access-token-1"
        BagIdSdkSession.refreshToken = "refresh-token-1"
        BagIdSdkSession.clientCertificateChainDer = byteArrayOf(0x30, 0x01, 0x02)
        BagIdSdkSession.persistToSecureStore()

        // Nothing readable lands in the preferences file.
        val raw = appContext.getSharedPreferences("bagid_sdk_secure_session", Context.MODE_PRIVATE).all
        // A single raw entry, with neither the plain key name nor any token text in it, shows that
        // the whole session is kept as one value and that its key is encrypted as well as its
        // contents.
        assertEquals(1, raw.size)
        assertFalse(raw.entries.joinToString().let { "session_json" in it || "token-1" in it })

        // Clearing memory before restoring proves the values come back from the stored copy rather
        // than from the fields set above.
        BagIdSdkSession.clear()
        BagIdSdkSession.restoreFromSecureStore()
        assertEquals("access-token-1", BagIdSdkSession.accessToken)
        assertEquals("refresh-token-1", BagIdSdkSession.refreshToken)
        assertArrayEquals(byteArrayOf(0x30, 0x01, 0x02), BagIdSdkSession.clientCertificateChainDer)

        // After the store is cleared, load returns null instead of an empty session.
        BagIdSdkSession.clearSecureStore()
        assertNull(SessionSecureStore.load())
    }

    @Test fun damagedStoredSessionReadsSafely() {
        appContext = RuntimeEnvironment.getApplication()
        // A chain that is not Base64 is dropped; the tokens survive.
        SessionSecureStore.save(PersistedSession("a", "r", clientCertificateChainDerBase64 = "%%%"))
        BagIdSdkSession.restoreFromSecureStore()
        assertEquals("a", BagIdSdkSession.accessToken)
        assertNull(BagIdSdkSession.clientCertificateChainDer)
        // A stored value that is not a session reads as no session.
        EncryptedSharedPreferences.create(
            appContext, "bagid_sdk_secure_session",
            MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).edit().putString("session_json", "{not json").apply()
        // The unparsable text replaces the stored session, and load must return null instead of
        // throwing on it.
        assertNull(SessionSecureStore.load())
    }
}
