package com.dornelio.tgproxy.service

/**
 * Identifiers for the AGSL shader backgrounds, looked up by enum name or [id].
 */
enum class AgslShaderPreset(val id: String) {
    PERSPECTIVE_GRID("perspective_grid"),
    DIGITAL_STREAM("digital_stream"),
    SCANLINES("scanlines");

    companion object {
        /**
         * Matches the enum name or the id, ignoring case. Null, blank or unknown input falls back
         * to PERSPECTIVE_GRID.
         */
        fun fromString(value: String?): AgslShaderPreset = entries.firstOrNull {
            it.name.equals(value, ignoreCase = true) || it.id.equals(value, ignoreCase = true)
        } ?: PERSPECTIVE_GRID
    }
}
