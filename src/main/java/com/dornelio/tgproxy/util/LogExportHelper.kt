/*
 * Formats log entries, writes them under cache/logs, shares a written file, or copies text to the
 * clipboard. The plain format feeds the markdown one, and the file writers and clipboard copies
 * both reuse them. A file has to be written first and then passed to shareLogFile. Failures are
 * logged rather than thrown: the writers return null, and a failed share shows nothing.
 */
package com.dornelio.tgproxy.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.LogEntry
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Turns log lines into text or markdown, writes them to a file under the cache, shares it or copies it. */
object LogExportHelper {
    private const val TAG = "LogExportHelper"

    /**
     * Each entry becomes one line of the form "time L/tag: message", with L the first letter of
     * the level's name. An empty list gives an empty string.
     */
    fun formatLogEntries(logs: List<LogEntry>): String =
        logs.joinToString("\n") { "${it.formattedTime} ${it.level.name.first()}/${it.tag}: ${it.rawMessage}" }

    /**
     * For level "Errors" and three entries, the heading reads "## Errors (3)", followed by the
     * lines in a fenced block.
     */
    fun formatLogEntriesMarkdown(logs: List<LogEntry>, level: String): String = buildString {
        append("## ").append(level).append(" (").append(logs.size).append(")\n\n```\n")
        append(formatLogEntries(logs)).append("\n```\n")
    }

    /**
     * The name has a resolution of one second, so two writes with the same prefix in the same
     * second overwrite each other.
     */
    fun createLogFile(context: Context, logs: List<LogEntry>, prefix: String): File? =
        writeFile(context, "${prefix}_${stamp()}.txt", formatLogEntries(logs))

    fun createMarkdownLogFile(context: Context, logs: List<LogEntry>, prefix: String, level: String): File? =
        writeFile(context, "${prefix}_${stamp()}.md", formatLogEntriesMarkdown(logs, level))

    fun shareLogFile(context: Context, file: File) {
        try {
            // The authority must match the provider declared for this package, and the file must
            // lie under a path that provider exposes. Otherwise getUriForFile throws, and the
            // catch below logs it.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK lets the chooser start from a context that is not an activity.
            context.startActivity(Intent.createChooser(send, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            AppLogger.e(TAG, "Share failed", e)
        }
    }

    /** Copies the lines as plain text; returns how many were copied. */
    fun copyToClipboard(context: Context, logs: List<LogEntry>): Int {
        copy(context, formatLogEntries(logs))
        // The count is of entries, not of text lines.
        return logs.size
    }

    fun copyMarkdownToClipboard(context: Context, logs: List<LogEntry>, level: String) =
        copy(context, formatLogEntriesMarkdown(logs, level))

    private fun copy(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("logs", text))
    }

    /**
     * Locale.US keeps the stamp's digits ASCII whatever the device locale is.
     */
    private fun stamp() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    private fun writeFile(context: Context, name: String, text: String): File? = try {
        // mkdirs does nothing when the directory already exists, and writeText replaces any file
        // of the same name.
        val dir = File(context.cacheDir, "logs").apply { mkdirs() }
        File(dir, name).apply { writeText(text) }
    } catch (e: Exception) {
        AppLogger.e(TAG, "Log file not written", e)
        null
    }
}
