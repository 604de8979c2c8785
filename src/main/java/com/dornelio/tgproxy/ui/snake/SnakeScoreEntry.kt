/*
 * An immutable leaderboard record whose id defaults to a random UUID and whose timestamp defaults
 * to the time it was created. toJson and fromJson use the same snake_case keys, so a saved entry
 * round-trips. Missing keys fall back to fixed defaults when the entry is read.
 */
package com.dornelio.tgproxy.ui.snake

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Snake score entry for leaderboard.
 */
data class SnakeScoreEntry(
    val id: String = UUID.randomUUID().toString(),
    val playerName: String,
    val score: Int,
    val mode: String,
    val generation: Int,
    val fitness: Float,
    val createdAt: Long = System.currentTimeMillis(),
    val isSynced: Boolean = false
) {
    fun formattedDate(): String {
        // A new formatter is built on each call, using the device's locale and time zone. It shows
        // day, month and time but no year.
        val sdf = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
        return sdf.format(Date(createdAt))
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("player_name", playerName)
            put("score", score)
            put("mode", mode)
            put("generation", generation)
            // Fitness is widened to a double for JSON and narrowed back to a float when read.
            put("fitness", fitness.toDouble())
            put("created_at", createdAt)
            put("is_synced", isSynced)
        }
    }

    companion object {
        fun fromJson(json: JSONObject): SnakeScoreEntry {
            return SnakeScoreEntry(
                id = json.optString("id", UUID.randomUUID().toString()),
                playerName = json.optString("player_name", "Pilot_Cyber"),
                score = json.optInt("score", 0),
                mode = json.optString("mode", "MANUAL"),
                generation = json.optInt("generation", 1),
                fitness = json.optDouble("fitness", 0.0).toFloat(),
                createdAt = json.optLong("created_at", System.currentTimeMillis()),
                isSynced = json.optBoolean("is_synced", false)
            )
        }
    }
}
