// Stand-in for androidx.security:security-crypto's EncryptedSharedPreferences (Google Maven only):
// a SharedPreferences file whose key names are encrypted deterministically (AES-GCM with a
// synthetic IV from an HMAC of the name) and whose string values are encrypted with AES-GCM under
// keys derived from the MasterKey. Only string values are supported, as the SDK stores only those.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptedSharedPreferences private constructor(
    private val file: SharedPreferences,
    masterKey: MasterKey,
    fileName: String,
) : SharedPreferences {

    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    private val keyKey = derive(masterKey, "key:$fileName")
    private val valueKey = derive(masterKey, "value:$fileName")

    private fun encryptName(name: String): String {
        val plain = name.toByteArray()
        val iv = Mac.getInstance("HmacSHA256").apply { init(keyKey) }.doFinal(plain).copyOf(IV_BYTES)
        return encode(iv + gcm(Cipher.ENCRYPT_MODE, keyKey, iv, null).doFinal(plain))
    }

    private fun encryptValue(storedName: String, value: String): String {
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        return encode(iv + gcm(Cipher.ENCRYPT_MODE, valueKey, iv, storedName).doFinal(value.toByteArray()))
    }

    private fun decryptValue(storedName: String, stored: String): String {
        val bytes = Base64.getDecoder().decode(stored)
        val iv = bytes.copyOf(IV_BYTES)
        return gcm(Cipher.DECRYPT_MODE, valueKey, iv, storedName).doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES).decodeToString()
    }

    override fun getString(key: String, defValue: String?): String? {
        val name = encryptName(key)
        return file.getString(name, null)?.let { decryptValue(name, it) } ?: defValue
    }

    override fun contains(key: String): Boolean = file.contains(encryptName(key))

    override fun edit(): SharedPreferences.Editor = Editor(file.edit())

    private inner class Editor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {
        override fun putString(key: String, value: String?): SharedPreferences.Editor = apply {
            val name = encryptName(key)
            if (value == null) editor.remove(name) else editor.putString(name, encryptValue(name, value))
        }

        override fun remove(key: String): SharedPreferences.Editor = apply { editor.remove(encryptName(key)) }
        override fun clear(): SharedPreferences.Editor = apply { editor.clear() }
        override fun commit(): Boolean = editor.commit()
        override fun apply() = editor.apply()

        override fun putStringSet(key: String, values: MutableSet<String>?) = unsupported()
        override fun putInt(key: String, value: Int) = unsupported()
        override fun putLong(key: String, value: Long) = unsupported()
        override fun putFloat(key: String, value: Float) = unsupported()
        override fun putBoolean(key: String, value: Boolean) = unsupported()
    }

    /**
     * getAll, the non-string getters and both listener methods throw in this stub, while the
     * library supports every SharedPreferences type and notifies listeners of changes.
     */
    override fun getAll(): MutableMap<String, *> = unsupported()
    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? = unsupported()
    override fun getInt(key: String, defValue: Int): Int = unsupported()
    override fun getLong(key: String, defValue: Long): Long = unsupported()
    override fun getFloat(key: String, defValue: Float): Float = unsupported()
    override fun getBoolean(key: String, defValue: Boolean): Boolean = unsupported()
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) = unsupported()
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) = unsupported()

    companion object {
        private const val IV_BYTES = 12
        private val random = SecureRandom()

        // The two scheme arguments are ignored in this stub, while the library uses them to choose
        // the key and value encryption of the file.
        fun create(
            context: Context,
            fileName: String,
            masterKey: MasterKey,
            prefKeyEncryptionScheme: PrefKeyEncryptionScheme,
            prefValueEncryptionScheme: PrefValueEncryptionScheme,
        ): SharedPreferences =
            EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), masterKey, fileName)

        private fun derive(masterKey: MasterKey, label: String) =
            SecretKeySpec(Mac.getInstance("HmacSHA256").apply { init(masterKey.key) }.doFinal(label.toByteArray()), "AES")

        private fun gcm(mode: Int, key: SecretKeySpec, iv: ByteArray, aad: String?) =
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(mode, key, GCMParameterSpec(128, iv))
                aad?.let { updateAAD(it.toByteArray()) }
            }

        private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

        private fun unsupported(): Nothing = throw UnsupportedOperationException("Only string values are stored")
    }
}
