/*
 * Keeps proxy sessions as a JSON array in private SharedPreferences and mirrors them in a
 * StateFlow for observers. Starting and ending a session both go through load, which reads storage
 * only once per process, and then save. save trims the list to the newest 200 entries, writes it
 * and publishes it. Every public method locks the object, so a start, an end and a clear cannot
 * interleave.
 */
package com.dornelio.tgproxy.service

import android.content.Context
import com.dornelio.tgproxy.DornelioApplication
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/** One proxy session; endMs is 0 while it still runs. */
data class ProxySession(
    val startMs: Long,
    val endMs: Long,
    val preset: String,
    val mode: String,
    val bytesTransferred: Long
)

/** Proxy sessions as the service records them, kept in SharedPreferences (newest last). */
object SessionHistoryManager {
    private const val PREFS = "session_history"
    private const val KEY = "sessions"
    private const val MAX_SESSIONS = 200

    private val _sessions = MutableStateFlow<List<ProxySession>>(emptyList())
    val sessions: StateFlow<List<ProxySession>> = _sessions
    /**
     * Once true, load returns the in-memory list and never reads storage again.
     */
    private var loaded = false

    private fun prefs() = DornelioApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun load(): List<ProxySession> {
        if (!loaded) {
            val arr = JSONArray(prefs().getString(KEY, "[]"))
            _sessions.value = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Only start is required, since getLong throws if it is missing. A missing end,
                // preset, mode or bytes reads as 0 or empty, so an entry without end counts as
                // still running.
                ProxySession(o.getLong("start"), o.optLong("end"), o.optString("preset"), o.optString("mode"), o.optLong("bytes"))
            }
            loaded = true
        }
        return _sessions.value
    }

    @Synchronized
    private fun save(list: List<ProxySession>) {
        // takeLast keeps the newest entries: appending a 201st session drops the oldest one.
        val kept = list.takeLast(MAX_SESSIONS)
        val arr = JSONArray()
        kept.forEach {
            arr.put(JSONObject().put("start", it.startMs).put("end", it.endMs).put("preset", it.preset).put("mode", it.mode).put("bytes", it.bytesTransferred))
        }
        prefs().edit().putString(KEY, arr.toString()).apply()
        // apply writes in the background, so the flow is updated without waiting for the disk.
        _sessions.value = kept
    }

    @Synchronized
    fun onSessionStarted(presetShort: String, mode: String) {
        save(load() + ProxySession(System.currentTimeMillis(), 0L, presetShort, mode, 0L))
    }

    /** Closes the running session, if any, with the bytes it moved. */
    @Synchronized
    fun onSessionEnded(bytesTransferred: Long) {
        val list = load()
        val last = list.lastOrNull() ?: return
        // Nothing changes when the history is empty or the last session already has an end time,
        // so a second end call is ignored.
        if (last.endMs != 0L) return
        save(list.dropLast(1) + last.copy(endMs = System.currentTimeMillis(), bytesTransferred = bytesTransferred))
    }

    @Synchronized
    fun clearHistory() {
        // Marked as loaded, so a later load keeps the empty list instead of reading storage.
        loaded = true
        save(emptyList())
    }
}
