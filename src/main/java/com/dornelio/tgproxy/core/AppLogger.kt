package com.dornelio.tgproxy.core

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One line of the in-app log.
 */
data class LogEntry(
    val level: LogLevel,
    val formattedTime: String,
    val tag: String,
    val rawMessage: String
)

/**
 * The app's log: every line goes to logcat and, when the log settings let it through, into a
 * bounded in-memory list that the log screens, the crash report and the AI tools read.
 */
object AppLogger {
    private const val MAX_ENTRIES = 2000

    private val entries = ArrayDeque<LogEntry>()
    private val knownTags = LinkedHashSet<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    private val _logsFlow = MutableStateFlow<List<LogEntry>>(emptyList())
    val logsFlow: StateFlow<List<LogEntry>> = _logsFlow.asStateFlow()

    /** Snapshot of the kept lines, oldest first. */
    val logs: List<LogEntry>
        get() = synchronized(entries) { entries.toList() }

    /** Decides whether a line is kept; the preferences install the user's log settings here. */
    @Volatile
    var filter: (LogLevel, String) -> Boolean = { _, _ -> true }

    fun d(tag: String, msg: String) = log(LogLevel.DEBUG, tag, msg, null)
    fun i(tag: String, msg: String) = log(LogLevel.INFO, tag, msg, null)
    fun w(tag: String, msg: String) = log(LogLevel.WARN, tag, msg, null)
    fun e(tag: String, msg: String, throwable: Throwable? = null) = log(LogLevel.ERROR, tag, msg, throwable)

    /** Every tag that has logged since the start, whether or not its lines were kept. */
    fun getAllKnownTags(): Set<String> = synchronized(entries) { knownTags.toSet() }

    fun clear() {
        synchronized(entries) { entries.clear() }
        _logsFlow.value = emptyList()
    }

    private fun log(level: LogLevel, tag: String, msg: String, throwable: Throwable?) {
        when (level) {
            LogLevel.DEBUG -> Log.d(tag, msg, throwable)
            LogLevel.INFO -> Log.i(tag, msg, throwable)
            LogLevel.WARN -> Log.w(tag, msg, throwable)
            LogLevel.ERROR -> Log.e(tag, msg, throwable)
        }
        val text = if (throwable != null) "$msg\n${Log.getStackTraceString(throwable)}" else msg
        val snapshot = synchronized(entries) {
            knownTags.add(tag)
            if (!filter(level, tag)) return
            val time = synchronized(timeFormat) { timeFormat.format(Date()) }
            entries.addLast(LogEntry(level, time, tag, text))
            while (entries.size > MAX_ENTRIES) entries.removeFirst()
            entries.toList()
        }
        _logsFlow.value = snapshot
    }
}
