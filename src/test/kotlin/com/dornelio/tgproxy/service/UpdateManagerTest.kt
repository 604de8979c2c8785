package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.stubs.WebStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The update job against the stand-in feed: newer release found, hash-checked download, skip. */
@RunWith(RobolectricTestRunner::class)
@Config(application = DornelioApplication::class)
class UpdateManagerTest {
    private val web = WebStandIn()

    @After fun tearDown() = web.close()

    @Test
    fun newerReleaseDownloadsWithHashCheckAndCanBeSkipped() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        UpdateManager.releasesUrl = "${web.baseUrl}/repos/example-owner/example-app/releases"
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        val rel = web.publishRelease("v2.2.0", "Faster start", mapOf("app-universal-release.apk" to apk))

        val info = UpdateManager.checkForUpdates(ctx, true).getOrThrow()
        assertTrue(info.isUpdateAvailable())
        assertEquals(info, UpdateManager.availableUpdate.value)
        val url = info.downloadUrl!!
        val ok = UpdateManager.downloadApk(ctx, url, listOfNotNull(info.expectedSha256), info.versionName)
        assertTrue(ok is DownloadStatus.ReadyToInstall && (ok as DownloadStatus.ReadyToInstall).file.readBytes().contentEquals(apk))

        // The file changes on the server after publishing: its hash no longer matches.
        rel.apks["app-universal-release.apk"] = apk.copyOf().also { it[7] = 1 }
        val bad = UpdateManager.downloadApk(ctx, url, listOfNotNull(info.expectedSha256), info.versionName)
        assertEquals(DownloadStatus.Error(R.string.update_err_sha_mismatch), bad)
        assertFalse(java.io.File(ctx.cacheDir, "updates/update-2.2.0.apk").exists())

        UpdateManager.ignoreVersion(ctx, "2.2.0")
        assertNull(UpdateManager.availableUpdate.value)
        UpdateManager.checkForUpdates(ctx, true)
        assertNull(UpdateManager.availableUpdate.value)
    }
}
