// Stand-in for the secure-storage plugin's call handler and storage. Values are encrypted for
// real with javax.crypto; as there is no Android keystore here, the AES key is kept in a
// preferences file of its own.
package Q4

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import i5.n_2
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The plugin's call handler: b the storage. */
class b_2(context: Context) {
    val b = a_2(context)

    companion object {
        /** The stored key for the call's "key" argument. */
        @JvmStatic
        fun a(handler: b_2, call: n_2): String = a_2.PREFIX + call.a("key") as String
    }
}

/** The storage: f the call's options, x the opened preferences, z the cipher choices. */
class a_2(private val context: Context) {
    var f: Map<*, *>? = null
    var x: SharedPreferences? = null
    var z = D4.H_2(R4.a_2.RSA_ECB_PKCS1Padding, R4.c_2.AES_CBC_PKCS7Padding)
    private var name = DEFAULT_NAME
    private var encrypted = false

    /** Applies the options: preferences name, encrypted shared preferences, cipher choices. */
    fun d() {
        val options = f.orEmpty()
        val newName = options["sharedPreferencesName"] as String? ?: DEFAULT_NAME
        if (newName != name) x = null
        name = newName
        encrypted = options["encryptedSharedPreferences"] == "true"
        z = D4.H_2(
            (options["keyCipherAlgorithm"] as String?)?.let { R4.a_2.valueOf(it) } ?: R4.a_2.RSA_ECB_PKCS1Padding,
            (options["storageCipherAlgorithm"] as String?)?.let { R4.c_2.valueOf(it) } ?: R4.c_2.AES_CBC_PKCS7Padding,
        )
    }

    /** Opens the preferences, and records the cipher choices beside values this storage encrypts. */
    fun c() {
        val prefs = x ?: context.getSharedPreferences(name, Context.MODE_PRIVATE).also { x = it }
        // c() runs several times a call, so the entries are written only when they change.
        if (!encrypted && (prefs.getString(KEY_ALGORITHM, null) != z.d.name ||
                prefs.getString(STORAGE_ALGORITHM, null) != z.e.name)) {
            prefs.edit().putString(KEY_ALGORITHM, z.d.name).putString(STORAGE_ALGORITHM, z.e.name).apply()
        }
    }

    /** Whether encrypted shared preferences were asked for; their values are not encrypted here. */
    fun e(): Boolean = encrypted

    fun i(key: String, value: String) {
        c()
        x!!.edit().putString(key, if (encrypted) value else encrypt(value)).apply()
    }

    /** Decrypts a value stored by i. */
    fun b(value: String?): String? {
        if (value == null) return null
        val bytes = Base64.decode(value, Base64.NO_WRAP)
        val iv = bytes.copyOfRange(0, z.e.ivLength)
        return String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(bytes, iv.size, bytes.size - iv.size), Charsets.UTF_8)
    }

    /** Every entry of this storage's own, decrypted, by its key without the prefix. */
    fun h(): Map<String, String?> {
        c()
        return x!!.all.filterKeys { it.startsWith(PREFIX) }
            .map { (key, value) -> key.removePrefix(PREFIX) to if (encrypted) value as String? else b(value as String?) }
            .toMap()
    }

    private fun encrypt(value: String): String {
        val iv = ByteArray(z.e.ivLength).also { SecureRandom().nextBytes(it) }
        val sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
    }

    private fun cipher(mode: Int, iv: ByteArray): Cipher {
        val keyStore = context.getSharedPreferences("$name.key", Context.MODE_PRIVATE)
        val raw = keyStore.getString("aes", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
            ?: ByteArray(32).also {
                SecureRandom().nextBytes(it)
                keyStore.edit().putString("aes", Base64.encodeToString(it, Base64.NO_WRAP)).apply()
            }
        val spec = if (z.e == R4.c_2.AES_GCM_NoPadding) GCMParameterSpec(128, iv) else IvParameterSpec(iv)
        return Cipher.getInstance(z.e.transformation).apply { init(mode, SecretKeySpec(raw, "AES"), spec) }
    }

    companion object {
        const val PREFIX = "secure_storage_"
        const val DEFAULT_NAME = "FlutterSecureStorage"
        const val KEY_ALGORITHM = "FlutterSecureSAlgorithmKey"
        const val STORAGE_ALGORITHM = "FlutterSecureSAlgorithmStorage"
    }
}
