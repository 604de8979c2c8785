/*
 * Captures uncaught exceptions as a JSON file under the app's files directory, reads it back on
 * the next launch, and publishes it as a pending crash for the UI to act on. init wraps the
 * previous default handler. The wrapper records the crash synchronously and then hands the
 * throwable on, so normal termination still happens. The same call loads any report left from an
 * earlier run and writes a Markdown copy under cacheDir/logs, storing that copy's path on the
 * report so sharing can reuse it. The copy, share and issue actions work on the report passed to
 * them, and clearPendingCrash deletes the file and empties the flow.
 */
package com.dornelio.tgproxy.service.crash

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.service.DornelioVpnService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton crash report manager handling capture, recording, and diagnostic export actions.
 */
object CrashReportManager {
    /**
     * The pending report lives under filesDir, while the Markdown copies made for sharing go under
     * cacheDir, which the system may clear.
     */
    private const val CRASH_DIR_NAME = "crash_reports"
    private const val PENDING_CRASH_FILENAME = "crash_pending.json"

    /**
     * Holds the report loaded at startup, or null when there was none or after clearPendingCrash;
     * only pendingCrashFlow is exposed, and it is read-only.
     */
    private val _pendingCrashFlow = MutableStateFlow<CrashReport?>(null)
    val pendingCrashFlow: StateFlow<CrashReport?> = _pendingCrashFlow.asStateFlow()

    /**
     * The flag is set before the handler is installed, so later init calls return at once instead
     * of nesting this handler inside itself and recording each crash twice.
     */
    @Volatile
    private var isInitialized = false

    /**
     * Installs the global uncaught exception handler and loads any crash left from a previous run.
     */
    fun init(context: Context) {
        if (isInitialized) return
        isInitialized = true

        // Captured before replacement so the crash still reaches it; when it is null, the finally
        // block calls nothing and only the recording happens.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // This runs on the crashing thread while the process is dying, so every step is
                // blocking and the file is complete before the default handler runs.
                recordCrashSynchronously(context, thread, throwable)
            } catch (e: Throwable) {
                // Catch failures inside the crash handler itself so the original handler still runs
                e.printStackTrace()
            } finally {
                // Call original handler to allow standard system termination
                defaultHandler?.uncaughtException(thread, throwable)
            }
        }

        // Check if there's a pending crash left over from a previous run on disk
        checkAndLoadPendingCrash(context)
    }

    private fun checkAndLoadPendingCrash(context: Context) {
        try {
            val rootDir = File(context.filesDir, CRASH_DIR_NAME)
            val crashFile = File(rootDir, PENDING_CRASH_FILENAME)

            // A missing or zero-length file leaves the flow at null.
            if (crashFile.exists() && crashFile.length() > 0) {
                val jsonStr = crashFile.readText()
                // A parse or read failure is printed and swallowed, so a corrupt file leaves the
                // flow null and stays on disk until clearPendingCrash removes it.
                val report = CrashReport.fromJson(jsonStr)
                // Generate export text log file in cache directory for sharing
                val logFile = generateReportFile(context, report)
                // This is null when generateReportFile failed; shareCrashReportFile then tries to
                // write the file again.
                report.reportFilePath = logFile?.absolutePath
                _pendingCrashFlow.value = report
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Generates a readable Markdown text report file in app's cache/logs directory for sharing.
     */
    fun generateReportFile(context: Context, report: CrashReport): File? {
        return try {
            val logsDir = File(context.cacheDir, "logs")
            logsDir.mkdirs()
            // The name is keyed by timestampMs, so regenerating the same report overwrites one
            // file rather than adding another.
            val file = File(logsDir, "crash_report_${report.timestampMs}.log")
            file.writeText(report.toMarkdown())
            file
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure in mkdirs or writeText ends here, and callers treat null as "no file to
            // share".
            null
        }
    }

    /**
     * Clears the pending crash state and removes the data from disk so it won't be shown again.
     */
    fun clearPendingCrash(context: Context) {
        try {
            val rootDir = File(context.filesDir, CRASH_DIR_NAME)
            val crashFile = File(rootDir, PENDING_CRASH_FILENAME)
            if (crashFile.exists()) {
                // The result of delete is ignored.
                crashFile.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This sits outside the try, so the flow is emptied even when reading or deleting the file
        // threw.
        _pendingCrashFlow.value = null
    }

    /**
     * Copies the crash report Markdown details to the device clipboard.
     */
    fun copyCrashReport(context: Context, report: CrashReport) {
        try {
            // If the cast or setPrimaryClip throws, the catch prints the error and no toast is
            // shown.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Dornelio Crash Report", report.toMarkdown())
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, context.getString(R.string.crash_toast_copied), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shares the crash diagnostic text log file through the system share sheet.
     */
    fun shareCrashReportFile(context: Context, report: CrashReport) {
        try {
            // The startup file is reused only while it still exists, because the cache may have
            // been cleared since; otherwise a new one is written.
            val file = if (report.reportFilePath != null && File(report.reportFilePath!!).exists()) {
                File(report.reportFilePath!!)
            } else {
                generateReportFile(context, report)
            }

            if (file == null || !file.exists()) {
                Toast.makeText(context, context.getString(R.string.logs_export_failed), Toast.LENGTH_SHORT).show()
                return
            }

            // getUriForFile throws IllegalArgumentException when no FileProvider with this
            // authority covers the file's directory; the catch below turns that into the failure
            // toast.
            val fileUri: Uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, fileUri)
                putExtra(Intent.EXTRA_SUBJECT, "Dornelio TG Proxy Crash Report - ${report.timestampIso}")
                putExtra(Intent.EXTRA_TEXT, "Dornelio TG Proxy Crash Report (${report.exceptionClass})\nFile: ${file.name}")
                // The read grant lets the receiving app open the content URI, and NEW_TASK is
                // required because the context may not be an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            val chooser = Intent.createChooser(shareIntent, context.getString(R.string.crash_btn_share_file))
            // The chooser is the intent actually started, so it needs NEW_TASK itself.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, context.getString(R.string.logs_export_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the GitHub issue URL built from the crash report in a browser.
     */
    fun openGitHubIssue(context: Context, report: CrashReport) {
        try {
            val issueUrl = report.buildGitHubIssueUrl()
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(issueUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(browserIntent)
        } catch (e: Exception) {
            // A failure to build the URL or to find an app that can handle it falls back to a
            // clipboard copy.
            e.printStackTrace()
            // Fallback to clipboard copy if the browser fails to open
            copyCrashReport(context, report)
        }
    }

    /**
     * Captures all required info from the thread/exception at time of uncaught crash, synchronizing to disk.
     */
    @Throws(IOException::class)
    private fun recordCrashSynchronously(context: Context, thread: Thread, throwable: Throwable) {
        val now = System.currentTimeMillis()
        // The pattern writes a literal Z, which is correct only because the zone is forced to UTC
        // on the next line.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val isoTimestamp = sdf.format(Date(now))

        val sw = StringWriter()
        val pw = PrintWriter(sw)
        throwable.printStackTrace(pw)
        val stackTraceStr = sw.toString()

        // Recent logs (isolated under try/catch for safety during crash)
        val recentLogs = try {
            // At most the last 40 entries are kept, and shorter logs are used as they are; any
            // failure gives an empty list so the crash is still recorded.
            AppLogger.logs
                .takeLast(40)
                .map { "[${it.formattedTime}] [${it.level.name}] [${it.tag}] ${it.rawMessage}" }
        } catch (e: Throwable) {
            emptyList<String>()
        }

        // Current proxy/VPN states gathered from memory during crash state
        val app = runCatching { DornelioApplication.instance }.getOrNull()
        val proxyMode = app?.config?.proxyMode?.name ?: "UNKNOWN"
        val isProxyRunning = app?.proxyServer?.isRunning ?: false
        val isVpnRunning = runCatching { DornelioVpnService.isRunning() }.getOrNull() ?: false
        val workerDomain = runCatching { app?.config?.effectiveCfDomain }.getOrNull()
        // Only the first and last four characters are kept: an 18-character domain such as
        // worker.example.dev becomes "work****.dev". Domains of 8 or fewer characters become
        // "****", and a blank or null domain becomes null.
        val maskedWorker = if (workerDomain.isNullOrBlank()) null else {
            if (workerDomain.length > 8) {
                workerDomain.take(4) + "****" + workerDomain.takeLast(4)
            } else {
                "****"
            }
        }

        val packageInfo = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        // This is null when the flags cannot be read, which maps buildType to "UNKNOWN" below.
        val isDebuggable = runCatching {
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }.getOrNull()

        val report = CrashReport(
            id = UUID.randomUUID().toString(),
            timestampMs = now,
            timestampIso = isoTimestamp,
            threadName = thread.name,
            threadId = thread.id,
            exceptionClass = throwable.javaClass.name,
            exceptionMessage = throwable.localizedMessage ?: throwable.message ?: "",
            stackTrace = stackTraceStr,
            causeMessage = throwable.cause?.let { "${it.javaClass.name}: ${it.localizedMessage ?: it.message}" },
            appVersionName = packageInfo?.versionName ?: "UNKNOWN",
            appVersionCode = packageInfo?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L,
            buildType = when (isDebuggable) {
                true -> "debug"
                false -> "release"
                null -> "UNKNOWN"
            },
            deviceManufacturer = Build.MANUFACTURER,
            deviceModel = Build.MODEL,
            deviceProduct = Build.PRODUCT,
            deviceBoard = Build.BOARD,
            androidRelease = Build.VERSION.RELEASE,
            androidSdk = Build.VERSION.SDK_INT,
            supportedAbis = Build.SUPPORTED_ABIS.joinToString(", "),
            proxyMode = proxyMode,
            isProxyRunning = isProxyRunning,
            isVpnRunning = isVpnRunning,
            workerDomain = maskedWorker,
            recentLogs = recentLogs
        )

        // Write to file directory synchronously so the data is completely committed before JVM exits
        val rootDir = File(context.filesDir, CRASH_DIR_NAME)
        // Failures from here on are not caught inside this method; they propagate to the handler's
        // catch, which still calls the default handler.
        rootDir.mkdirs()
        val crashFile = File(rootDir, PENDING_CRASH_FILENAME)

        FileOutputStream(crashFile).use { fos ->
            fos.write(report.toJson().toByteArray())
            fos.flush()
            // fd.sync forces the bytes to storage before the process is killed; use then closes
            // the stream even if writing threw.
            fos.fd.sync()
        }
    }
}
