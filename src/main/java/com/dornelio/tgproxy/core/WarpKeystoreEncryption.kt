/*
 * Encrypts and decrypts short strings with AES-GCM, marking encrypted output with a version prefix
 * so that decrypt passes unmarked values through unchanged. Both directions get their key from
 * getOrCreateSecretKey. That method reads or creates a 256-bit key in AndroidKeyStore, and only
 * when that provider is absent does it fall back to an in-memory key cached in jvmFallbackKey. The
 * stored form is the prefix followed by Base64 of the 12-byte IV joined to the ciphertext and its
 * 16-byte tag. On Android, a key or encryption failure throws; decrypt never throws and returns
 * its input on any failure.
 */
package com.dornelio.tgproxy.core

import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object WarpKeystoreEncryption {
    private const val TAG = "WarpKeystoreEncryption"
    private const val ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val KEY_ALIAS = "dornelio_warp_storage_key_v1"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_IV_LENGTH_BYTES = 12
    private const val GCM_TAG_LENGTH_BITS = 128
    /**
     * Only strings that start with this prefix are treated as encrypted by decrypt.
     */
    private const val ENCRYPTED_PREFIX = "enc:v1:"

    private val secureRandom = SecureRandom()

    /**
     * Set once by getOrCreateJvmFallbackKey and returned unchanged on later calls.
     */
    @Volatile
    private var jvmFallbackKey: SecretKey? = null

    /**
     * Both key getters lock this object. The nested call into getOrCreateJvmFallbackKey re-enters
     * the same monitor.
     */
    @Synchronized
    private fun getOrCreateSecretKey(): SecretKey {
        // Read before the try so that the catch can choose between throwing on Android and falling
        // back elsewhere.
        val isAndroid = Security.getProvider(ANDROID_KEYSTORE_PROVIDER) != null
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER)
            keyStore.load(null)

            // An alias holding something other than a secret-key entry falls through, and a new
            // key is generated under the same alias.
            if (keyStore.containsAlias(KEY_ALIAS)) {
                val entry = keyStore.getEntry(KEY_ALIAS, null)
                if (entry is KeyStore.SecretKeyEntry) {
                    return entry.secretKey
                }
            }

            // Создаем ключ через Reflection, если мы на Android
            val keyGenBuilderClass = Class.forName("android.security.keystore.KeyGenParameterSpec\$Builder")
            val builderArgs = arrayOfNulls<Any>(2)
            builderArgs[0] = KEY_ALIAS
            
            // The purpose, block-mode and padding constants are read by name at runtime, like the
            // builder class.
            val keyPropertiesClass = Class.forName("android.security.keystore.KeyProperties")
            val purposeEncrypt = keyPropertiesClass.getField("PURPOSE_ENCRYPT").getInt(null)
            val purposeDecrypt = keyPropertiesClass.getField("PURPOSE_DECRYPT").getInt(null)
            val blockModeGcm = keyPropertiesClass.getField("BLOCK_MODE_GCM").get(null) as String
            val encryptionPaddingNone = keyPropertiesClass.getField("ENCRYPTION_PADDING_NONE").get(null) as String

            val constructor = keyGenBuilderClass.getConstructor(String::class.java, Int::class.javaPrimitiveType)
            // The builder's two constructor arguments are the alias and the two purpose flags ORed
            // together.
            builderArgs[1] = purposeEncrypt or purposeDecrypt
            val builder = constructor.newInstance(*builderArgs)

            keyGenBuilderClass.getMethod("setBlockModes", Array<String>::class.java)
                .invoke(builder, arrayOf(blockModeGcm))
            keyGenBuilderClass.getMethod("setEncryptionPaddings", Array<String>::class.java)
                .invoke(builder, arrayOf(encryptionPaddingNone))
            keyGenBuilderClass.getMethod("setKeySize", Int::class.javaPrimitiveType)
                .invoke(builder, 256)
            // With randomized encryption required, the keystore key chooses its own IV. This is
            // why encrypt reads cipher.iv for non-SecretKeySpec keys.
            keyGenBuilderClass.getMethod("setRandomizedEncryptionRequired", Boolean::class.javaPrimitiveType)
                .invoke(builder, true)

            val keyGenParams = keyGenBuilderClass.getMethod("build").invoke(builder)

            val keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE_PROVIDER)
            keyGenerator.javaClass.getMethod("init", java.security.spec.AlgorithmParameterSpec::class.java)
                .invoke(keyGenerator, keyGenParams)
            return keyGenerator.generateKey()
        } catch (e: Exception) {
            // Outside Android, KeyStore.getInstance fails, and control reaches the in-memory
            // fallback key.
            if (isAndroid) {
                AppLogger.e(TAG, "Критическая ошибка инициализации AndroidKeyStore: ${e.message}")
                throw IllegalStateException("Failed to initialize AndroidKeyStore key", e)
            } else {
                return getOrCreateJvmFallbackKey()
            }
        }
    }

    @Synchronized
    private fun getOrCreateJvmFallbackKey(): SecretKey {
        var key = jvmFallbackKey
        if (key == null) {
            // A SHA-256 digest is exactly 32 bytes, so the copy fills the whole 256-bit AES key.
            val keyBytes = ByteArray(32)
            val seed = "FALLBACK_SEED_PLACEHOLDER".toByteArray(Charsets.UTF_8)
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            val safeHash = digest.digest(seed)
            System.arraycopy(safeHash, 0, keyBytes, 0, 32)
            key = SecretKeySpec(keyBytes, "AES")
            jvmFallbackKey = key
        }
        return key
    }

    fun encrypt(plainText: String): String {
        // Blank input stays unprefixed, so decrypt later returns it as it is.
        if (plainText.isBlank()) return plainText
        return try {
            val secretKey = getOrCreateSecretKey()
            val cipher = Cipher.getInstance(TRANSFORMATION)

            val iv: ByteArray
            val cipherBytes: ByteArray

            // Only the fallback key is a SecretKeySpec, and here the IV is drawn from
            // secureRandom.
            if (secretKey is SecretKeySpec) {
                iv = ByteArray(GCM_IV_LENGTH_BYTES)
                secureRandom.nextBytes(iv)
                val spec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)
                cipherBytes = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                iv = cipher.iv ?: throw IllegalStateException("Cipher did not generate IV")
                cipherBytes = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            }

            // For example, 5 plaintext bytes give 21 cipher bytes (5 plus a 16-byte tag). Adding
            // the 12-byte IV gives 33 bytes, which encode to 44 Base64 characters.
            val combined = ByteArray(iv.size + cipherBytes.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(cipherBytes, 0, combined, iv.size, cipherBytes.size)
            val base64Payload = Base64.getEncoder().encodeToString(combined)
            "$ENCRYPTED_PREFIX$base64Payload"
        } catch (e: Exception) {
            AppLogger.e(TAG, "Ошибка AES-GCM шифрования: ${e.message}")
            // Off Android, the input comes back unprefixed, so decrypt passes it through
            // unchanged.
            if (Security.getProvider(ANDROID_KEYSTORE_PROVIDER) != null) {
                throw IllegalStateException("AES-GCM encryption failed in Android environment", e)
            }
            plainText
        }
    }

    fun decrypt(encryptedOrPlain: String): String {
        // Values without the prefix, including blanks that encrypt skipped, are returned
        // untouched.
        if (!encryptedOrPlain.startsWith(ENCRYPTED_PREFIX)) return encryptedOrPlain
        return try {
            val base64Payload = encryptedOrPlain.removePrefix(ENCRYPTED_PREFIX)
            val combined = Base64.getDecoder().decode(base64Payload)

            // A payload of 12 bytes or fewer has no room for ciphertext after the IV, so the input
            // is returned as is.
            if (combined.size <= GCM_IV_LENGTH_BYTES) return encryptedOrPlain

            val iv = ByteArray(GCM_IV_LENGTH_BYTES)
            val cipherBytes = ByteArray(combined.size - GCM_IV_LENGTH_BYTES)

            System.arraycopy(combined, 0, iv, 0, GCM_IV_LENGTH_BYTES)
            System.arraycopy(combined, GCM_IV_LENGTH_BYTES, cipherBytes, 0, cipherBytes.size)

            val secretKey = getOrCreateSecretKey()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val spec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

            // doFinal checks the GCM tag, so a wrong key or altered bytes raise an exception here.
            val decryptedBytes = cipher.doFinal(cipherBytes)
            String(decryptedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            // Bad Base64, a tag mismatch or a key failure all end here, and decrypt returns the
            // original string instead of throwing.
            AppLogger.w(TAG, "Ошибка AES-GCM расшифрования: ${e.message}")
            encryptedOrPlain
        }
    }
}
