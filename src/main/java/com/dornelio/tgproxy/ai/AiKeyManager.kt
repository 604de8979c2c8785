/*
 * Stores, reads and clears two API keys, one for Gemini and one for OpenRouter, using two stores:
 * an EncryptedSharedPreferences file as the primary store, and a private SharedPreferences file
 * whose values go through WarpKeystoreEncryption as the fallback. The primary store is created on
 * first use and cached; while it cannot be created, every call uses the fallback. Saves go to the
 * primary store first and delete the fallback entry on success. Reads check the primary store,
 * then decrypt the fallback entry and copy it into the primary store if that store is now
 * available. Both key kinds follow the same logic under separate preference names.
 */
package com.dornelio.tgproxy.ai

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.WarpKeystoreEncryption

object AiKeyManager {
    private const val TAG = "AiKeyManager"
    private const val PREFS_FILE = "dornelio_gemini_encrypted_prefs"
    private const val FALLBACK_PREFS_FILE = "dornelio_gemini_fallback_prefs"
    private const val KEY_GEMINI_API = "gemini_api_key_v1"
    private const val KEY_OPENROUTER_API = "openrouter_api_key_v1"

    /**
     * Holds the primary store once it is built; it stays null after a failed build, so each later
     * call tries to build it again.
     */
    @Volatile
    private var cachedEncryptedPrefs: SharedPreferences? = null

    @Synchronized
    private fun getEncryptedPrefs(context: Context): SharedPreferences? {
        // Under @Synchronized, concurrent first calls build the store only once; later calls
        // return the cached instance.
        if (cachedEncryptedPrefs != null) return cachedEncryptedPrefs
        return try {
            // Preference names use AES256_SIV, which is deterministic, so the same key name always
            // encrypts the same way and can be looked up; values use AES256_GCM.
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                PREFS_FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            ).also { cachedEncryptedPrefs = it }
        } catch (e: Exception) {
            // Returning null tells every caller to use the fallback file. The null is not cached,
            // so the next call tries to build the store again.
            AppLogger.w(TAG, "EncryptedSharedPreferences недоступен, включен резервный контур шифрования: ${e.message}")
            null
        }
    }

    /**
     * Opened fresh on each call; MODE_PRIVATE keeps the file readable only by this app.
     */
    private fun getFallbackPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(FALLBACK_PREFS_FILE, Context.MODE_PRIVATE)
    }

    fun saveApiKey(context: Context, apiKey: String) {
        // The key is trimmed before it is stored, so " abc " and "abc" are saved the same way.
        val cleanKey = apiKey.trim()
        val encPrefs = getEncryptedPrefs(context)
        if (encPrefs != null) {
            try {
                encPrefs.edit().putString(KEY_GEMINI_API, cleanKey).apply()
                // Очищаем старый fallback, если ключ перенесен в EncryptedSharedPreferences
                getFallbackPrefs(context).edit().remove(KEY_GEMINI_API).apply()
                return
            } catch (e: Exception) {
                AppLogger.e(TAG, "Ошибка записи в EncryptedSharedPreferences, сохранение в fallback", e)
            }
        }
        // Fallback-контур с шифрованием через WarpKeystoreEncryption
        try {
            val fallback = getFallbackPrefs(context)
            // An empty key deletes the fallback entry instead of encrypting an empty string.
            if (cleanKey.isEmpty()) {
                fallback.edit().remove(KEY_GEMINI_API).apply()
            } else {
                val cipherText = WarpKeystoreEncryption.encrypt(cleanKey)
                fallback.edit().putString(KEY_GEMINI_API, cipherText).apply()
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Критическая ошибка сохранения API-ключа в fallback", e)
        }
    }

    /**
     * Returns the trimmed key, or "" when neither store has a non-blank value or both reads fail.
     */
    fun getApiKey(context: Context): String {
        // Сначала ищем в защищенном хранилище
        val encPrefs = getEncryptedPrefs(context)
        if (encPrefs != null) {
            try {
                val key = encPrefs.getString(KEY_GEMINI_API, null)
                // A blank value counts as absent, so the read goes on to the fallback instead of
                // returning it.
                if (!key.isNullOrBlank()) return key.trim()
            } catch (e: Exception) {
                AppLogger.w(TAG, "Ошибка чтения из EncryptedSharedPreferences: ${e.message}")
            }
        }
        // Затем ищем в резервном зашифрованном хранилище
        try {
            val fallback = getFallbackPrefs(context)
            val cipherText = fallback.getString(KEY_GEMINI_API, null)
            if (!cipherText.isNullOrBlank()) {
                val decrypted = WarpKeystoreEncryption.decrypt(cipherText).trim()
                // Если основной контур заработал, переносим ключ обратно
                if (encPrefs != null && decrypted.isNotEmpty()) {
                    runCatching {
                        encPrefs.edit().putString(KEY_GEMINI_API, decrypted).apply()
                    }
                }
                return decrypted
            }
        } catch (e: Exception) {
            // A decryption failure is logged and the method returns "", so callers see no key
            // rather than an exception.
            AppLogger.e(TAG, "Ошибка расшифровки API-ключа из fallback", e)
        }
        return ""
    }

    fun hasApiKey(context: Context): Boolean {
        // This does a full read, including the possible copy of a fallback key into the primary
        // store.
        return getApiKey(context).isNotBlank()
    }

    fun clearApiKey(context: Context) {
        // Each store is cleared in its own runCatching, so a failure in one store does not stop
        // the other from being cleared.
        runCatching {
            getEncryptedPrefs(context)?.edit()?.remove(KEY_GEMINI_API)?.apply()
        }
        runCatching {
            getFallbackPrefs(context).edit().remove(KEY_GEMINI_API).apply()
        }
    }

    // --- Помощники для OPENROUTER API КЛЮЧА ---
    fun saveOpenRouterApiKey(context: Context, apiKey: String) {
        // Same flow as the Gemini key, using KEY_OPENROUTER_API in both stores.
        val cleanKey = apiKey.trim()
        val encPrefs = getEncryptedPrefs(context)
        if (encPrefs != null) {
            try {
                encPrefs.edit().putString(KEY_OPENROUTER_API, cleanKey).apply()
                getFallbackPrefs(context).edit().remove(KEY_OPENROUTER_API).apply()
                return
            } catch (e: Exception) {
                AppLogger.e(TAG, "Ошибка записи ключа OpenRouter в EncryptedSharedPreferences", e)
            }
        }
        try {
            val fallback = getFallbackPrefs(context)
            if (cleanKey.isEmpty()) {
                fallback.edit().remove(KEY_OPENROUTER_API).apply()
            } else {
                val cipherText = WarpKeystoreEncryption.encrypt(cleanKey)
                fallback.edit().putString(KEY_OPENROUTER_API, cipherText).apply()
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Ошибка сохранения ключа OpenRouter в fallback", e)
        }
    }

    fun getOpenRouterApiKey(context: Context): String {
        val encPrefs = getEncryptedPrefs(context)
        if (encPrefs != null) {
            try {
                val key = encPrefs.getString(KEY_OPENROUTER_API, null)
                if (!key.isNullOrBlank()) return key.trim()
            } catch (e: Exception) {
                AppLogger.w(TAG, "Ошибка чтения ключа OpenRouter: ${e.message}")
            }
        }
        try {
            val fallback = getFallbackPrefs(context)
            val cipherText = fallback.getString(KEY_OPENROUTER_API, null)
            if (!cipherText.isNullOrBlank()) {
                val decrypted = WarpKeystoreEncryption.decrypt(cipherText).trim()
                if (encPrefs != null && decrypted.isNotEmpty()) {
                    runCatching {
                        encPrefs.edit().putString(KEY_OPENROUTER_API, decrypted).apply()
                    }
                }
                return decrypted
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Ошибка расшифровки ключа OpenRouter из fallback", e)
        }
        return ""
    }

    fun hasOpenRouterApiKey(context: Context): Boolean {
        return getOpenRouterApiKey(context).isNotBlank()
    }

    fun clearOpenRouterApiKey(context: Context) {
        runCatching {
            getEncryptedPrefs(context)?.edit()?.remove(KEY_OPENROUTER_API)?.apply()
        }
        runCatching {
            getFallbackPrefs(context).edit().remove(KEY_OPENROUTER_API).apply()
        }
    }
}
