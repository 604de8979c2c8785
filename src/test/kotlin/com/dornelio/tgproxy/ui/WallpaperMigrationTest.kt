package com.dornelio.tgproxy.ui

import android.content.Context
import android.graphics.Bitmap
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.service.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** An older version's own photo wallpaper is kept as a preset: the start sheet offers it back, and restoring draws it behind home again. */
@RunWith(RobolectricTestRunner::class)
class WallpaperMigrationTest {
    @Test
    fun olderPhotoWallpaperIsOfferedBackOnce() {
        val app = DornelioApplication.instance
        val photo = File(app.filesDir, "custom_wallpaper.img")
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val size = photo.length()
        // What an older version left: its photo as the wallpaper and no migration flag; then the app starts.
        app.getSharedPreferences("dornelio_prefs", Context.MODE_PRIVATE).edit().remove("wallpaper_default_migrated")
            .putString("custom_bg_type", "image").putString("custom_bg_uri", photo.path).commit()
        app.onCreate()
        Screen.home()
        assertTrue(Screen.has("Your background was moved"))
        Screen.click("Restore background")
        // The notice closes once the preset is applied whole (its type is stored before its path).
        Screen.waitFor("the restored photo") { app.prefsManager.pendingMigratedWallpaperPresetFlow.value == null && app.prefsManager.customBackgroundTypeFlow.value == "image" }
        val path = app.prefsManager.customBackgroundUriFlow.value
        assertTrue(Screen.until { CustomWallpaperBitmapStore.peek("$path#${app.prefsManager.customBackgroundRevisionFlow.value}") != null })
        assertEquals("image", PreferencesManager(app).customBackgroundTypeFlow.value)
        assertEquals(size, File(path).length())
        // After a restart the notice is gone and the photo stays.
        app.onCreate()
        Screen.home()
        assertFalse(Screen.has("Your background was moved"))
        assertEquals(path, app.prefsManager.customBackgroundUriFlow.value)
    }
}
