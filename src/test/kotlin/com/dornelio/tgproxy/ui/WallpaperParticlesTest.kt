/*
 * Counts the particles drawn over the home wallpaper, before and after the dynamics card changes
 * them. drawnParticles finds the layer by its test tag and pulls the draw lambda out of its
 * drawBehind modifier by reflection. It replays that lambda on a canvas that only counts circles.
 * The test changes style and count in settings, then checks the count on the live screen and after
 * home is shown again, and reads the stored values through a new PreferencesManager.
 */
package com.dornelio.tgproxy.ui

import android.graphics.Paint
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.service.ParticleStyle
import com.dornelio.tgproxy.service.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The particle dynamics card sets the style and count of the particles drawn over the wallpaper on home; both survive a restart. */
@RunWith(RobolectricTestRunner::class)
class WallpaperParticlesTest {
    /** The dots the home particles layer draws in one frame. */
    private fun drawnParticles(): Int {
        // The layer is found by its semantics test tag, so any change to that tag breaks this
        // lookup.
        val node = Screen.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "wallpaper_particles" }
        // The drawBehind element is matched by its runtime class's simple name, because the
        // element type is not reached through a public API here.
        val element = node.layoutInfo.getModifierInfo().map { it.modifier }.first { it.javaClass.simpleName == "DrawBehindElement" }
        // The private "onDraw" field holds the lambda passed to drawBehind. The cast gives it its
        // DrawScope receiver type back.
        @Suppress("UNCHECKED_CAST")
        val onDraw = element.javaClass.getDeclaredField("onDraw").apply { isAccessible = true }.get(element) as DrawScope.() -> Unit
        var circles = 0
        // Only drawCircle is overridden, so the count equals the number of circles one replay of
        // the lambda draws.
        val canvas = object : android.graphics.Canvas() {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { circles++ }
        }
        // A 100×100 size at density 1 is enough for the count, which these checks expect to equal
        // the configured particle count.
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(canvas), Size(100f, 100f), onDraw)
        return circles
    }

    @Test
    fun dynamicsCardSetsTheParticlesOnHome() {
        val app = DornelioApplication.instance
        app.prefsManager.setWallpaperParticlesEnabled(true)
        Screen.home()
        // With particles switched on and nothing else set, one frame draws 24 circles.
        assertEquals(24, drawnParticles())
        Screen.clickToolbar(6)
        Screen.click("Snow")
        // The count slider runs from 8 to 100 and is set to 40, the number both later frames must
        // draw.
        Screen.slide(8f..100f, 40f)
        Screen.back()
        assertEquals(40, drawnParticles())
        Screen.home()
        assertEquals(40, drawnParticles())
        // A new PreferencesManager reads what was stored, not the app instance's in-memory flows.
        val stored = PreferencesManager(app)
        assertEquals(ParticleStyle.SNOW to 40, stored.wallpaperParticlesStyleFlow.value to stored.wallpaperParticlesCountFlow.value)
    }
}
