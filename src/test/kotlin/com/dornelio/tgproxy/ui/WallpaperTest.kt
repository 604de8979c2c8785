/*
 * Checks the settings wallpaper card: photo and video picks, shipped and user presets, shader
 * backgrounds with particles, and tilt parallax. openCard opens settings from home and unfolds the
 * card. Each test then drives the card through Screen helpers and Robolectric shadows for the
 * picker result, the media decoder and the accelerometer. Most tests call Screen.home() again
 * before checking, and they read stored values through a new PreferencesManager each time. Drawn
 * output is checked through CustomWallpaperBitmapStore keys or graphics-layer values found in the
 * layout tree.
 */
package com.dornelio.tgproxy.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.service.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.io.File

/** The settings wallpaper card: what it sets is drawn behind home (CustomWallpaperBackground) and kept across a restart. */
@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    /**
     * A getter, so each use reads the current DornelioApplication.instance and not one captured
     * when the test object was built.
     */
    private val app get() = DornelioApplication.instance
    /**
     * Each call builds a new manager, so assertions see what was persisted and not a cached flow
     * of the running app.
     */
    private fun stored() = PreferencesManager(app)

    /** Opens settings and unfolds the wallpaper card (its chevron is the second clickable after its title). */
    private fun openCard(): Activity {
        val activity = Screen.home().get()
        Screen.clickToolbar(6)
        val nodes = Screen.nodes()
        // The card's title node is the first one whose text list contains "Background". Its index
        // is where the search for the chevron starts.
        val title = nodes.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Background" } == true }
        // Among the clickable nodes after the title, the one at index 1 is invoked directly
        // through its OnClick action. If there are fewer than two, the test fails with an index
        // error.
        nodes.drop(title + 1).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }[1].config[SemanticsActions.OnClick].action!!.invoke()
        // Idling lets Compose recompose with the card unfolded before the caller reads the screen.
        Screen.idle()
        return activity
    }

    @Test
    fun photoFromThePickerWithBlurAndDimIsDrawnBehindHome() {
        val photo = File(app.filesDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = openCard()
        Screen.click("Choose photo")
        // The card's pick request is taken from the shadow activity, so the result can be sent
        // back to that same request.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // A file Uri stands in for the gallery's answer, with RESULT_OK so the card imports it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        Screen.waitFor("the picked photo") { Screen.has("Replace photo") }
        // The blur slider's range is 0 to 25 and it is set to 12. The dim slider below is 0.1 to
        // 0.85 and is set to 0.5, the two values asserted at the end.
        Screen.slide(0f..25f, 12f)
        Screen.slide(0.1f..0.85f, 0.5f)
        // The photo is imported into the app's files and drawn behind home after a restart, with its blur and dim.
        Screen.home()
        val path = stored().customBackgroundUriFlow.value
        // A path inside filesDir shows the photo was copied into app storage and is not still read
        // from the picked location.
        assertTrue(path.startsWith(app.filesDir.path) && stored().customBackgroundTypeFlow.value == "image")
        // Bitmap cache keys are the path, "#", and a revision. After this single import the
        // revision is expected to be 1.
        assertTrue(Screen.until { CustomWallpaperBitmapStore.peek("$path#1") != null })
        assertEquals(12f, stored().customBackgroundBlurFlow.value, 0.01f)
        assertEquals(0.5f, stored().customBackgroundDimFlow.value, 0.01f)
    }

    /** The device's media decoder: every source is a 64×112 video of 2 s, whose frames are blank. */
    @Implements(MediaMetadataRetriever::class)
    class AnyVideo : ShadowMediaMetadataRetriever() {
        /**
         * Only the four keys in the map have values. Any other key returns null, as a missing
         * entry does.
         */
        @Implementation
        protected override fun extractMetadata(keyCode: Int): String? = mapOf(
            MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO to "yes", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "64",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "112", MediaMetadataRetriever.METADATA_KEY_DURATION to "2000",
        )[keyCode]

        @Implementation
        protected override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap = Bitmap.createBitmap(64, 112, Bitmap.Config.ARGB_8888)
    }

    /**
     * The shadow is installed for this test only. The other tests use Robolectric's default
     * retriever.
     */
    @Test
    @Config(shadows = [AnyVideo::class])
    fun videoFromThePickerIsTheWallpaperWithItsMetrics() {
        val video = File(app.filesDir, "clip.mp4")
        // The copied asset gives the file real bytes to compare by length at the end. Its metadata
        // comes from AnyVideo, not from the file.
        app.assets.open("wallpapers/space_toilet.mp4").use { src -> video.outputStream().use { src.copyTo(it) } }
        val activity = openCard()
        Screen.click("Video")
        Screen.click("Choose video")
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        Screen.waitFor("the picked video") { Screen.has("Replace video") }
        // The card line is built from the shadow's 64 and 112 and its 2000 ms duration, shown as
        // "2 s".
        assertTrue(Screen.has("64×112 · 2 s"))
        // Switching power saving on here is what the final assertion checks in the stored flag.
        Screen.toggleAfter("Power saving")
        Screen.home()
        assertEquals("video", stored().customBackgroundTypeFlow.value)
        assertEquals(video.length(), File(stored().customBackgroundUriFlow.value).length())
        assertTrue(stored().customBackgroundVideoPowerSaveFlow.value)
    }

    @Test
    fun presetsApplySaveDeleteAndResetToDefault() {
        openCard()
        // A shipped preset: its asset is decoded behind the screens, with the preset's blur and dim.
        Screen.click("Grass")
        // Tapping a preset is asynchronous. The wait ends when the active preset id becomes the
        // shipped grass id.
        Screen.waitFor("the preset") { stored().customBackgroundActivePresetIdFlow.value == "builtin_grass" }
        val grass = stored().customBackgroundUriFlow.value
        // The stored file's length equals the asset's length, so applying the preset copied the
        // asset into a file.
        assertEquals(app.assets.open("wallpapers/wallpaper_grass.jpg").readBytes().size.toLong(), File(grass).length())
        assertTrue(Screen.until { CustomWallpaperBitmapStore.peek("$grass#${stored().customBackgroundRevisionFlow.value}") != null })
        // The current background saved as a user preset survives the reset and brings it back.
        Screen.click("+ Save current")
        Screen.typeAt("Mine")
        Screen.click("Save")
        // The form closes once the save returns; until then its field also reads "Mine".
        Screen.waitFor("the saved preset") { stored().customBackgroundUserPresetsFlow.value.map { it.title } == listOf("Mine") && "Save" !in Screen.texts() }
        Screen.click("Reset background")
        // The second "Reset background" is the dialog's confirm button, found with last = true.
        Screen.click("Reset background", last = true)
        Screen.waitFor("the reset") { stored().customBackgroundActivePresetIdFlow.value == "builtin_default_amoled" }
        // After reset the type is "none" and the dim is 0.
        assertEquals("none" to 0f, stored().customBackgroundTypeFlow.value to stored().customBackgroundDimFlow.value)
        Screen.click("Mine")
        // User presets get ids that start with "user_", unlike shipped ones.
        Screen.waitFor("the user preset") { stored().customBackgroundActivePresetIdFlow.value!!.startsWith("user_") }
        // Equal length to the grass file shows the user preset kept a copy of that background and
        // brought it back.
        assertEquals(File(grass).length(), File(stored().customBackgroundUriFlow.value).length())
        Screen.click("×")
        assertFalse(Screen.has("Mine"))
        assertTrue(stored().customBackgroundUserPresetsFlow.value.isEmpty())
    }

    /** The graphics-layer blocks of the activity's whole layout tree. */
    private fun layers(node: Any = Screen.nodes().first().layoutInfo): List<GraphicsLayerScope> =
        Screen.layers(node as LayoutInfo) + (node.javaClass.getMethod("getFoldedChildren\$ui_release").invoke(node) as List<*>).flatMap { layers(it!!) }

    @Test
    fun shaderPresetParticlesAndParallaxWithTheTilt() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // A shadow accelerometer is registered before the card opens, so the wallpaper has a
        // sensor to listen to.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        openCard()
        Screen.click("Shader")
        Screen.click("Scanlines")
        // The shader speed slider's range is 0.2 to 2.5. It is set to 2, matching the stored speed
        // checked below.
        Screen.slide(0.2f..2.5f, 2f)
        Screen.click("Photo")
        Screen.toggleAfter("Parallax depth")
        Screen.toggleAfter("Particles")
        Screen.home()
        assertEquals("shader://scanlines", stored().customBackgroundUriFlow.value)
        assertEquals(2f, stored().wallpaperShaderSpeedFlow.value, 0.01f)
        assertTrue(stored().wallpaperParallaxEnabledFlow.value && stored().customBackgroundParticlesFlow.value)
        // Tilting the phone to the right shifts the background, scaled up by the depth (0.5), to the left.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(-5f, 6.5f, 0f)).build())
        Screen.idle()
        // Some layer must have scaleX within 0.001 of 1.04 and a negative translationX.
        assertTrue(layers().any { Math.abs(it.scaleX - 1.04f) < 0.001f && it.translationX < 0f })
    }
}
