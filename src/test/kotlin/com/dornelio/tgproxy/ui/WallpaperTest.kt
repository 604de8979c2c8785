package com.dornelio.tgproxy.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.service.WallpaperPreset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A photo wallpaper is drawn behind home (CustomWallpaperBackground decodes it) and is kept across a restart; a photo from the picker replaces it. */
@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    @Test
    fun photoWallpaperIsDrawnBehindHome() {
        val app = DornelioApplication.instance
        val file = File(app.filesDir, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        runBlocking { app.prefsManager.applyPreset(WallpaperPreset(id = "p", title = "p", type = "image", filePath = file.path, blurDp = 0f, dimFactor = 0.3f)) }
        Screen.home()
        assertTrue(Screen.until { CustomWallpaperBitmapStore.peek("${file.path}#0") != null })
        assertEquals(file.path, PreferencesManager(app).customBackgroundUriFlow.value)
        // A photo from the picker is copied into the app's files and replaces it behind home.
        val error = mutableStateOf<String?>(null)
        val haptic = object : HapticFeedback { override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {} }
        runBlocking { setCustomMediaWallpaperFromPicker(app.prefsManager, Uri.fromFile(file), haptic, mutableStateOf(false), error, mutableStateOf(true)) }
        val stored = PreferencesManager(app).customBackgroundUriFlow.value
        assertEquals(null, error.value)
        assertTrue(stored != file.path && File(stored).length() == file.length())
        assertTrue(Screen.until { CustomWallpaperBitmapStore.peek("$stored#1") != null })
    }
}
