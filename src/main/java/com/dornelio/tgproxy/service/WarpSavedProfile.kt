/*
 * Holds one saved WARP profile and converts it to and from a JSONObject for storage. toJsonObject
 * writes each field, storing enums by name and content only after WarpKeystoreEncryption.encrypt.
 * fromJsonObject reverses this and decrypts content. Reading is lenient: format aliases collapse
 * to supported types, unknown or absent format and origin fall back to defaults, and optional
 * fields get defaults. Any failure, such as a missing id, name or content, yields null instead of
 * a profile.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.core.ImportedProfileType
import com.dornelio.tgproxy.core.WarpKeystoreEncryption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Сохранённый WARP-профиль.
 */
data class WarpSavedProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val format: ImportedProfileType,
    val endpoint: String,
    val dnsLine: String,
    val content: String,
    val isWarpSafe: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val isFavorite: Boolean = false,
    val warnings: List<String> = emptyList(),
    val origin: WarpProfileOrigin = WarpProfileOrigin.IMPORTED,
) {
    /**
     * The keys written here are the ones fromJsonObject reads, and warnings are copied into a
     * JSONArray so the list survives the round trip.
     */
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("format", format.name)
        put("endpoint", endpoint)
        put("dnsLine", dnsLine)
        // Only content is encrypted; endpoint, dnsLine and the other fields are stored as given.
        put("content", WarpKeystoreEncryption.encrypt(content))
        put("isWarpSafe", isWarpSafe)
        put("createdAt", createdAt)
        put("isFavorite", isFavorite)
        put("origin", origin.name)
        val wArr = JSONArray()
        warnings.forEach { wArr.put(it) }
        put("warnings", wArr)
    }

    val isPriority: Boolean get() = true

    companion object {
        /**
         * Every exception is caught and turned into null, including getString on an absent id,
         * name or content and a failure inside decrypt, so callers must handle records that do not
         * load.
         */
        fun fromJsonObject(json: JSONObject): WarpSavedProfile? = try {
            // For example, "AWG_2_0" maps to AMNEZIA_WG_CONF, while "XYZ" fails valueOf and also
            // ends up as AMNEZIA_WG_CONF.
            val formatStr = json.optString("format", ImportedProfileType.AMNEZIA_WG_CONF.name)
            // Псевдонимы форматов сводятся к поддерживаемым типам, остальное разбирается по имени.
            val format = when (formatStr) {
                "AMNEZIA_WG", "AMNEZIA_WG_CONF", "AWG_1_0", "AWG_2_0", "AWG_3_0", "AWG_3_1", "AWG_UNIVERSAL" -> ImportedProfileType.AMNEZIA_WG_CONF
                "WIREGUARD", "WIREGUARD_CONF", "WIRESOCK" -> ImportedProfileType.WIREGUARD_CONF
                "CLASH_META", "CLASH_META_YAML", "CLASH_YAML" -> ImportedProfileType.CLASH_META_YAML
                "CLOUDFLARE_JSON" -> ImportedProfileType.CLOUDFLARE_JSON
                else -> try { ImportedProfileType.valueOf(formatStr) } catch (_: Exception) { ImportedProfileType.AMNEZIA_WG_CONF }
            }
            // An absent or unknown origin reads as CONFIGURATOR, not the constructor default
            // IMPORTED.
            val originStr = json.optString("origin", WarpProfileOrigin.CONFIGURATOR.name)
            val origin = try { WarpProfileOrigin.valueOf(originStr) } catch (_: Exception) { WarpProfileOrigin.CONFIGURATOR }
            val wList = mutableListOf<String>()
            // A missing warnings array leaves the list empty rather than failing.
            json.optJSONArray("warnings")?.let { arr ->
                for (i in 0 until arr.length()) wList += arr.getString(i)
            }
            val rawContent = json.getString("content")
            WarpSavedProfile(
                id = json.getString("id"),
                name = json.getString("name"),
                format = format,
                endpoint = json.optString("endpoint", ""),
                dnsLine = json.optString("dnsLine", ""),
                content = WarpKeystoreEncryption.decrypt(rawContent),
                isWarpSafe = json.optBoolean("isWarpSafe", true),
                createdAt = json.optLong("createdAt", System.currentTimeMillis()),
                isFavorite = json.optBoolean("isFavorite", false),
                warnings = wList,
                origin = origin,
            )
        } catch (_: Exception) { null }
    }
}
