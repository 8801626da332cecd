// Stand-in for androidx.security:security-crypto's MasterKey (Google Maven only): an AES-256 key
// kept in a PKCS#12 key store file in the app's no-backup folder, where the Android Keystore would
// keep it on a device.
package androidx.security.crypto

import android.content.Context
import java.io.File
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class MasterKey private constructor(internal val key: SecretKey) {

    enum class KeyScheme { AES256_GCM }

    class Builder(private val context: Context) {
        private var keyScheme: KeyScheme? = null

        fun setKeyScheme(keyScheme: KeyScheme): Builder = apply { this.keyScheme = keyScheme }

        fun build(): MasterKey {
            checkNotNull(keyScheme) { "A key scheme must be set" }
            return MasterKey(loadOrCreate(File(context.noBackupFilesDir, KEY_STORE_FILE), DEFAULT_MASTER_KEY_ALIAS))
        }
    }

    companion object {
        const val DEFAULT_MASTER_KEY_ALIAS = "_androidx_security_master_key_"
        private const val KEY_STORE_FILE = "android_keystore.p12"
        private val noPassword = CharArray(0)

        @Synchronized
        private fun loadOrCreate(file: File, alias: String): SecretKey {
            val store = KeyStore.getInstance("PKCS12")
            // The store is read and written with an empty password, whereas the library keeps its
            // master key in the Android Keystore, from which it cannot be exported.
            if (file.exists()) file.inputStream().use { store.load(it, noPassword) } else store.load(null, noPassword)
            (store.getEntry(alias, KeyStore.PasswordProtection(noPassword)) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            store.setEntry(alias, KeyStore.SecretKeyEntry(key), KeyStore.PasswordProtection(noPassword))
            file.parentFile?.mkdirs()
            file.outputStream().use { store.store(it, noPassword) }
            return key
        }
    }
}
