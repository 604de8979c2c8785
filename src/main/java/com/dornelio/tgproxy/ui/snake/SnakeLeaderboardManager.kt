/*
 * Keeps an in-memory list of snake scores, filled from a JSON file in the app's files directory
 * when the manager is constructed and rewritten to that file after every change. New scores are
 * appended, and reads filter by mode without regard to case, then sort by score from high to low.
 * Syncing is a two-step flow: getPendingSyncPayload hands out the unsynced entries, and the caller
 * later passes their ids to markAsSynced, which flags them and saves. Most public methods and both
 * file helpers are synchronized on the instance, because they all share the one entries list.
 */
package com.dornelio.tgproxy.ui.snake

import android.content.Context
import android.os.Build
import com.dornelio.tgproxy.core.AppLogger
import java.io.File
import org.json.JSONArray

/**
 * User-facing high score storage and manager.
 */
class SnakeLeaderboardManager(private val context: Context) {
    private val TAG = "SnakeLeaderboard"
    private val storageFile by lazy {
        File(context.filesDir, "snake_leaderboard.json")
    }

    private val entries = mutableListOf<SnakeScoreEntry>()

    init {
        loadEntries()
    }

    @Synchronized
    fun getTopScores(mode: String? = null, limit: Int = 10): List<SnakeScoreEntry> {
        val filtered = if (mode != null) {
            entries.filter { it.mode.equals(mode, ignoreCase = true) }
        } else {
            entries
        }
        // The sort is stable, so equal scores stay in insertion order before the limit cuts the
        // list.
        return filtered.sortedByDescending { it.score }.take(limit)
    }

    @Synchronized
    fun recordScore(
        score: Int,
        mode: String,
        generation: Int,
        fitness: Float,
        playerName: String = getDefaultPlayerName()
    ): SnakeScoreEntry? {
        // Zero and negative scores are never stored, and the caller gets null instead of an entry.
        if (score <= 0) return null

        val entry = SnakeScoreEntry(
            playerName = playerName,
            score = score,
            mode = mode,
            generation = generation,
            fitness = fitness
        )

        // The file keeps only the top 100 scores, but the in-memory list is not trimmed here.
        entries.add(entry)
        saveEntries()
        AppLogger.i(TAG, "Recorded new snake record: score=$score, mode=$mode, id=${entry.id}")
        
        return entry
    }

    fun getDefaultPlayerName(): String {
        // The model name's hash is masked to its low 16 bits and printed as uppercase hex with no
        // padding, so a masked value of 255 gives "Pilot_FF".
        val id = (Build.MODEL.hashCode() and 0xFFFF).toString(16).uppercase()
        return "Pilot_$id"
    }

    @Synchronized
    private fun loadEntries() {
        // With no file, the list stays empty rather than keeping old data.
        entries.clear()
        if (!storageFile.exists()) return

        try {
            val content = storageFile.readText()
            val array = JSONArray(content)
            for (i in 0 until array.length()) {
                entries.add(SnakeScoreEntry.fromJson(array.getJSONObject(i)))
            }
        } catch (t: Throwable) {
            AppLogger.w(TAG, "Failed to load leaderboard: ${t.message}")
        }
    }

    @Synchronized
    private fun saveEntries() {
        try {
            val array = JSONArray()
            // Keep only the top 100 on disk
            val capped = entries.sortedByDescending { it.score }.take(100)
            capped.forEach { array.put(it.toJson()) }
            storageFile.writeText(array.toString())
        } catch (t: Throwable) {
            AppLogger.e(TAG, "Failed to save leaderboard: ${t.message}")
        }
    }

    @Synchronized
    fun getPendingSyncPayload(): List<SnakeScoreEntry> {
        // The filter returns a new list, so callers may iterate it outside the lock.
        return entries.filter { !it.isSynced }
    }

    @Synchronized
    fun markAsSynced(ids: Set<String>) {
        for (i in entries.indices) {
            if (entries[i].id in ids) {
                // Entries are immutable data objects, so each match is replaced by a flagged copy.
                entries[i] = entries[i].copy(isSynced = true)
            }
        }
        saveEntries()
    }
}
