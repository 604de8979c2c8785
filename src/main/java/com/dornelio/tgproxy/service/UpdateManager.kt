/*
 * Drives the update flow through three StateFlows. checkForUpdates reads the release feed on the
 * IO dispatcher and keeps the newest published release in latestRelease. When that release is
 * newer and not skipped, it also goes into availableUpdate. ignoreVersion and unignoreVersion
 * change the skipped set in SharedPreferences and adjust availableUpdate without a new request.
 * downloadApk streams a chosen asset into the cache, publishing progress in downloadStatus. It
 * keeps the file only when its SHA-256 matches, ready for installApk.
 */
package com.dornelio.tgproxy.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.ApkType
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.ReleaseApkAsset
import com.dornelio.tgproxy.core.ReleaseInfo
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Checks the release feed for a newer version, remembers the versions the user chose to skip,
 * downloads an APK (its SHA-256 must match one the release publishes) and hands it to the
 * system installer.
 */
object UpdateManager {
    private const val TAG = "UpdateChecker"
    private const val PREFS = "dornelio_update_prefs"
    private const val K_IGNORED = "ignored_versions"
    private const val K_APK_TYPE = "preferred_apk_type"
    /**
     * 200 MiB, that is 209,715,200 bytes. It is checked against both the declared length and the
     * bytes actually read.
     */
    private const val MAX_APK_BYTES = 200L * 1024 * 1024

    /** The release feed (a list of releases, newest first): the one place that knows where it is. */
    @Volatile
    var releasesUrl = "https://api.github.com/repos/example-owner/example-app/releases"

    /**
     * Connect timeout of 15 s and read timeout of 30 s. The read timeout applies to each wait for
     * data, not to a whole download.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val _latestRelease = MutableStateFlow<ReleaseInfo?>(null)
    /** The newest release the feed gave, newer or not. */
    val latestRelease: StateFlow<ReleaseInfo?> = _latestRelease.asStateFlow()

    private val _availableUpdate = MutableStateFlow<ReleaseInfo?>(null)
    /** A newer release the user has not skipped: home shows its banner. */
    val availableUpdate: StateFlow<ReleaseInfo?> = _availableUpdate.asStateFlow()

    private val _downloadStatus = MutableStateFlow<DownloadStatus>(DownloadStatus.Idle)
    val downloadStatus: StateFlow<DownloadStatus> = _downloadStatus.asStateFlow()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Falls back to "0" when the package lookup fails or gives no versionName.
     */
    fun installedVersionName(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "0"

    /**
     * Reads the feed's newest published release. A skipped version raises no banner unless
     * [ignoreSkipped] (a check the user asked for); [isBackground] only changes the logging.
     */
    suspend fun checkForUpdates(context: Context, isBackground: Boolean, ignoreSkipped: Boolean = false): Result<ReleaseInfo> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A non-2xx answer becomes an IOException. An empty body reaches JSONArray, which
                // throws, so it also ends as a failure.
                val body = client.newCall(Request.Builder().url(releasesUrl).header("Accept", "application/json").build())
                    .execute().use { resp ->
                        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                        resp.body?.string().orEmpty()
                    }
                val info = parseNewestRelease(JSONArray(body), installedVersionName(context))
                    ?: throw IOException("no published release")
                // Set before the skip check, so latestRelease holds the release even when no
                // banner shows. On any failure both flows keep their old values.
                _latestRelease.value = info
                val skipped = !ignoreSkipped && isVersionIgnored(context, info.versionName)
                // A skipped release, or one isUpdateAvailable does not count as newer, sets
                // availableUpdate to null and clears any earlier banner.
                _availableUpdate.value = if (info.isUpdateAvailable() && !skipped) info else null
                info
            }.onFailure { e ->
                if (isBackground) AppLogger.d(TAG, "Background update check failed: ${e.message}")
                else AppLogger.w(TAG, "Update check failed: ${e.message}")
            }
        }

    private fun parseNewestRelease(releases: JSONArray, installed: String): ReleaseInfo? {
        // Walks the releases in feed order and returns the first that is neither a draft nor a
        // prerelease. It returns null only when the array is empty or every entry is one of those.
        for (i in 0 until releases.length()) {
            val r = releases.getJSONObject(i)
            if (r.optBoolean("draft") || r.optBoolean("prerelease")) continue
            val assetsJson = r.optJSONArray("assets") ?: JSONArray()
            // Only assets whose names end in .apk, in any letter case, are kept. A digest not in
            // the "sha256:<hex>" form leaves sha256 null.
            val assets = (0 until assetsJson.length()).map { assetsJson.getJSONObject(it) }
                .filter { it.optString("name").endsWith(".apk", ignoreCase = true) }
                .map { a ->
                    ReleaseApkAsset(
                        apkType = ApkType.fromFileName(a.optString("name")),
                        downloadUrl = a.optString("browser_download_url"),
                        sha256 = a.optString("digest").takeIf { it.startsWith("sha256:") }?.removePrefix("sha256:"),
                        name = a.optString("name"),
                        size = a.optLong("size"),
                    )
                }
            // The universal APK supplies the default download URL and hash. Without one, both are
            // null, while assets still lists the other APKs.
            val universal = assets.firstOrNull { it.apkType == ApkType.UNIVERSAL }
            val notes = r.optString("body")
            // Leading v's are stripped from the tag, so "v1.4.0" gives "1.4.0". A blank html_url
            // becomes null. Every standalone 64-digit hex word in the release notes goes into
            // expectedSha256List, so hashes published in the notes can also verify a download.
            return ReleaseInfo(
                versionName = r.optString("tag_name").trimStart('v'),
                installedVersionName = installed,
                downloadUrl = universal?.downloadUrl,
                htmlUrl = r.optString("html_url").ifBlank { null },
                changelog = notes,
                expectedSha256 = universal?.sha256,
                expectedSha256List = Regex("\\b[0-9a-fA-F]{64}\\b").findAll(notes).map { it.value }.toList(),
                assets = assets,
            )
        }
        return null
    }

    fun isVersionIgnored(context: Context, version: String): Boolean =
        version in prefs(context).getStringSet(K_IGNORED, emptySet()).orEmpty()

    /** Skips [version]: its banner goes away and checks raise it no more. */
    fun ignoreVersion(context: Context, version: String) {
        // A new set is built, since the set getStringSet returns must not be modified in place.
        val set = prefs(context).getStringSet(K_IGNORED, emptySet()).orEmpty() + version
        prefs(context).edit().putStringSet(K_IGNORED, set).apply()
        if (_availableUpdate.value?.versionName == version) _availableUpdate.value = null
    }

    fun unignoreVersion(context: Context, version: String) {
        val set = prefs(context).getStringSet(K_IGNORED, emptySet()).orEmpty() - version
        prefs(context).edit().putStringSet(K_IGNORED, set).apply()
        val latest = _latestRelease.value
        // The banner comes back only from the cached latest release, and only when that release is
        // this version and still newer. Otherwise it waits for the next check.
        if (latest != null && latest.versionName == version && latest.isUpdateAvailable()) _availableUpdate.value = latest
    }

    /**
     * Stored by enum name; a name that no entry has any more reads as null.
     */
    fun preferredApkType(context: Context): ApkType? =
        prefs(context).getString(K_APK_TYPE, null)?.let { n -> ApkType.entries.firstOrNull { it.name == n } }

    fun setPreferredApkType(context: Context, type: ApkType) {
        prefs(context).edit().putString(K_APK_TYPE, type.name).apply()
    }

    /**
     * Downloads [url] into the cache and checks its SHA-256 against [expectedSha256s]; a file
     * whose hash is not among them (or with no hash to check) is deleted and refused.
     */
    suspend fun downloadApk(context: Context, url: String, expectedSha256s: List<String>, versionName: String): DownloadStatus =
        withContext(Dispatchers.IO) {
            // A total of -1 marks a length that is not known yet.
            _downloadStatus.value = DownloadStatus.Downloading(0, -1)
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            // Each version name gets one file, and blank names share "update-latest.apk". An
            // existing file with that name is overwritten.
            val file = File(dir, "update-${versionName.ifBlank { "latest" }}.apk")
            val result = try {
                val digest = MessageDigest.getInstance("SHA-256")
                client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@use DownloadStatus.Error(R.string.update_err_http, "HTTP ${resp.code}")
                    val body = resp.body ?: return@use DownloadStatus.Error(R.string.update_err_empty_response)
                    val total = body.contentLength()
                    // contentLength is -1 when the server sends no length, so this early refusal
                    // only catches a declared size. The loop below enforces the limit on the bytes
                    // that actually arrive.
                    if (total > MAX_APK_BYTES) return@use DownloadStatus.Error(R.string.update_err_size_limit)
                    var done = 0L
                    var tooBig = false
                    body.byteStream().use { input ->
                        file.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                // Checked once per 64 KiB chunk, so cancelling the coroutine stops
                                // the transfer between reads.
                                currentCoroutineContext().ensureActive()
                                val n = input.read(buf)
                                if (n < 0) break
                                done += n
                                // The chunk that crosses the limit is neither written nor hashed,
                                // and the loop stops.
                                if (done > MAX_APK_BYTES) { tooBig = true; break }
                                out.write(buf, 0, n)
                                // Hashing exactly the bytes that are written makes the digest
                                // match the file on disk.
                                digest.update(buf, 0, n)
                                _downloadStatus.value = DownloadStatus.Downloading(done, total)
                            }
                        }
                    }
                    if (tooBig) return@use DownloadStatus.Error(R.string.update_err_size_limit_stopped)
                    if (done == 0L) return@use DownloadStatus.Error(R.string.update_err_empty_response)
                    _downloadStatus.value = DownloadStatus.Verifying
                    // Lower-case hex with two digits per byte, giving 64 characters.
                    val sha = digest.digest().joinToString("") { "%02x".format(it) }
                    // Trimmed, case-insensitive match against every candidate; an empty list
                    // matches nothing.
                    if (expectedSha256s.any { it.trim().equals(sha, ignoreCase = true) }) {
                        DownloadStatus.ReadyToInstall(file, sha)
                    } else {
                        AppLogger.w(TAG, "SHA-256 mismatch for $url: got $sha")
                        DownloadStatus.Error(R.string.update_err_sha_mismatch)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation removes the partial file, resets the status to Idle and is
                // rethrown, so the caller's coroutine still ends as cancelled.
                file.delete()
                _downloadStatus.value = DownloadStatus.Idle
                throw e
            } catch (e: UnknownHostException) {
                // Caught before IOException, its supertype, so a failed DNS lookup gets its own
                // message.
                DownloadStatus.Error(R.string.update_err_dns_blocked, e.message ?: "")
            } catch (e: IOException) {
                DownloadStatus.Error(R.string.update_err_network, e.message ?: "")
            }
            // Every outcome except a verified file deletes the file, so the cache keeps no
            // unverified APK.
            if (result !is DownloadStatus.ReadyToInstall) file.delete()
            _downloadStatus.value = result
            result
        }

    fun resetDownloadStatus() {
        _downloadStatus.value = DownloadStatus.Idle
    }

    /**
     * Hands a verified APK to the system installer, or first to the "install unknown apps"
     * setting while the app may not request installs.
     */
    fun installApk(context: Context, file: File) {
        // From Android 8, installs need the per-app "install unknown apps" grant. Without it, this
        // opens the settings page for this package and installs nothing, so the call has to be
        // repeated afterwards.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        } else {
            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException if the cache "updates" folder is not among that provider's
            // configured paths. The read grant lets the installer open the content URI.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets a context that is not an Activity start the activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
