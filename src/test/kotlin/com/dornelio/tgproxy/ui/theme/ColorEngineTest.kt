/*
 * Checks ColorEngine's hex parsing, its HSL round trip and a neutral adjust call, each on fixed
 * sample values.
 */
package com.dornelio.tgproxy.ui.theme

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ColorEngineTest {
    @Test
    fun parsesSixAndEightDigitHexAndRefusesOthers() {
        assertEquals(Color(0xFF00F5D4), ColorEngine.parseHexColor("#00F5D4"))
        // Eight digits are read with alpha first, so 80 is the alpha of a half-opaque 00F5D4. The
        // leading # is optional, as the six-digit case above shows.
        assertEquals(Color(0x8000F5D4), ColorEngine.parseHexColor("8000F5D4"))
        assertNull(ColorEngine.parseHexColor("#00F5D"))
        assertNull(ColorEngine.parseHexColor("#GGGGGG"))
    }

    @Test
    fun hueSurvivesTheRoundTripAcrossTheWheel() {
        for (h in listOf(0f, 45f, 120f, 200f, 300f, 350f)) {
            val c = ColorEngine.hslToColor(h, 0.9f, 0.52f)
            // The delta is absolute, so a hue of 0 must come back near 0 rather than 360, and 350
            // must not wrap round either.
            assertEquals(h, ColorEngine.rgbToHsl(c.red, c.green, c.blue)[0], 1.5f)
        }
    }

    @Test
    fun neutralAdjustmentKeepsTheColour() {
        val c = Color(0xFF9D4EDD)
        val a = ColorEngine.adjust(c, 1f, 1f)
        assertEquals(c.red, a.red, 0.01f); assertEquals(c.green, a.green, 0.01f); assertEquals(c.blue, a.blue, 0.01f)
    }
}
